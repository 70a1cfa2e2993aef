package com.torvodor.portal.diagnostics

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.torvodor.portal.R

/**
 * Diagnostics screen with four tabs (Home, Wi-Fi, Nearby, Tools). Every view field is lateinit and
 * gets its value only in bindViews, so that method has to finish before any of them is read.
 * Reading one earlier throws UninitializedPropertyAccessException instead of returning null.
 */
class DiagnosticsActivity : AppCompatActivity() {

    /**
     * Pull-to-refresh container that wraps the screen content.
     */
    private lateinit var swipeDiagRefresh: SwipeRefreshLayout
    private lateinit var progressFullCheck: LinearProgressIndicator
    /**
     * Internal rather than private, so other code in this module can set the check step text
     * directly. All other view fields are private to the activity.
     */
    internal lateinit var tvCheckStep: TextView

    // Verdict
    private lateinit var layoutVerdict: View
    /**
     * Verdict area. The container, description and issues list are held together so they can be
     * shown or filled as one block.
     */
    private lateinit var tvVerdictDesc: TextView
    private lateinit var layoutIssuesList: LinearLayout

    // Speed comparison
    private lateinit var layoutSpeedComparison: View
    /**
     * Labels for the two speeds in the comparison. The matching value and sub-value views get
     * their values in bindViews next to these.
     */
    private lateinit var lblVerdictWifiSpeed: TextView
    private lateinit var lblVerdictNetSpeed: TextView

    private lateinit var tvNetDetailsBody: TextView

    /**
     * Each tab has four parallel sets of views: icon, nav wrapper, label and content container.
     * All four sets follow the same Home, Wi-Fi, Nearby, Tools order, and a new tab needs an entry
     * in every set.
     */
    private lateinit var ivTabHome: ImageView
    private lateinit var ivTabWifi: ImageView
    private lateinit var ivTabNearby: ImageView
    private lateinit var ivTabTools: ImageView

    /**
     * Wrapper layouts for the bottom navigation items, one per tab.
     */
    private lateinit var navHomeWrap: LinearLayout
    private lateinit var navWifiWrap: LinearLayout
    private lateinit var navNearbyWrap: LinearLayout
    private lateinit var navToolsWrap: LinearLayout

    /**
     * Tab labels. These are TextViews even though they are named as buttons.
     */
    private lateinit var btnTabHome: TextView
    private lateinit var btnTabWifi: TextView
    private lateinit var btnTabNearby: TextView
    private lateinit var btnTabTools: TextView

    /**
     * Sparklines on the Wi-Fi tab, each paired with the value view below it. They are separate
     * instances from the Home card graphs, so drawing into one set does not change the other.
     */
    private lateinit var graphWifiSignal: SparklineView
    private lateinit var graphWifiThroughput: SparklineView
    private lateinit var graphWifiLatency: SparklineView
    private lateinit var tvGraphSignalVal: TextView
    private lateinit var tvGraphThroughputVal: TextView
    private lateinit var tvGraphLatencyVal: TextView

    // Top bar and connection path
    private lateinit var tvTopSsid: TextView
    private lateinit var tvTopSub: TextView
    private lateinit var tvBatteryWarning: TextView
    private lateinit var btnGrantLocation: MaterialButton
    private lateinit var tvPathIspTitle: TextView
    private lateinit var tvPathIspIp: TextView
    private lateinit var tvPathIsp: TextView
    private lateinit var tvPathRouterTitle: TextView
    private lateinit var tvPathRouterIp: TextView
    private lateinit var tvPathRouter: TextView
    private lateinit var tvPathPhoneTitle: TextView
    private lateinit var tvPathPhoneIp: TextView
    private lateinit var tvPathPhone: TextView

    // Full check
    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var layoutCheckProgress: View
    private lateinit var btnSendToIsp: MaterialButton
    private lateinit var btnExportPdf: MaterialButton
    private lateinit var btnViewReport: MaterialButton

    // Status metrics
    private lateinit var lblStatusCardTitle: TextView
    private lateinit var lblMetricSignal: TextView
    private lateinit var lblMetricLink: TextView
    private lateinit var lblMetricChannel: TextView
    private lateinit var lblMetricRouterPing: TextView
    private lateinit var lblMetricDns: TextView
    private lateinit var lblMetricPhone: TextView
    /**
     * Each status metric has a main value view and a Sub view, and each is bound to its own id.
     */
    private lateinit var tvMetricSignal: TextView
    private lateinit var tvMetricSignalSub: TextView
    private lateinit var tvMetricLink: TextView
    private lateinit var tvMetricLinkSub: TextView
    private lateinit var tvMetricChannel: TextView
    private lateinit var tvMetricChannelSub: TextView
    private lateinit var tvMetricRouterPing: TextView
    private lateinit var tvMetricRouterPingSub: TextView
    private lateinit var tvMetricDns: TextView
    private lateinit var tvMetricDnsSub: TextView
    private lateinit var tvMetricPhone: TextView
    private lateinit var tvMetricPhoneSub: TextView

    // Live ping
    private lateinit var lblLivePingTitle: TextView
    private lateinit var lblLivePingInterval: TextView
    /**
     * Container that holds one row per pinged host.
     */
    private lateinit var layoutLivePingRows: LinearLayout
    private lateinit var btnAddPingHost: TextView

    // Home Wi-Fi card
    private lateinit var lblHomeWifiConnTitle: TextView
    private lateinit var tvHomeWifiDetails: TextView
    private lateinit var lblHomeWifiGraphsTitle: TextView
    private lateinit var lblHomeGraphSignal: TextView
    private lateinit var tvHomeGraphSignalVal: TextView
    /**
     * Home card copies of the Wi-Fi graphs, bound to their own ids and updated on their own.
     */
    private lateinit var graphHomeWifiSignal: SparklineView
    private lateinit var lblHomeGraphThroughput: TextView
    private lateinit var tvHomeGraphThroughputVal: TextView
    private lateinit var graphHomeWifiThroughput: SparklineView
    private lateinit var lblHomeGraphLatency: TextView
    private lateinit var tvHomeGraphLatencyVal: TextView
    private lateinit var graphHomeWifiLatency: SparklineView

    // Tab containers
    private lateinit var tabHome: View
    private lateinit var tabWifi: View
    private lateinit var tabNearby: View
    private lateinit var tabTools: View

    // Wi-Fi tab
    private lateinit var lblWifiConnTitle: TextView
    private lateinit var lblWifiGraphsTitle: TextView
    private lateinit var lblGraphSignal: TextView
    private lateinit var lblGraphThroughput: TextView
    private lateinit var lblGraphLatency: TextView
    private lateinit var lblNetDetailsTitle: TextView
    private lateinit var tvLanCountTitle: TextView
    private lateinit var btnScanLan: MaterialButton
    private lateinit var tvLanScanStatus: TextView
    /**
     * Container for the rows of devices found by the LAN scan.
     */
    private lateinit var layoutLanDevices: LinearLayout

    // Nearby tab
    private lateinit var btnBandAll: MaterialButton
    /**
     * Band filter buttons for the nearby scan: all bands, 2.4 GHz and 5 GHz.
     */
    private lateinit var btnBand24: MaterialButton
    private lateinit var btnBand5: MaterialButton
    private lateinit var lblConflictMapTitle: TextView
    private lateinit var btnScanNearby: MaterialButton
    private lateinit var channelMapView: ChannelMapView
    private lateinit var tvChannelAdvice: TextView
    private lateinit var tvBluetoothAlert: TextView
    private lateinit var lblConnectedRouterTitle: TextView
    private lateinit var tvConnectedRouterBody: TextView
    private lateinit var lblNearbyListTitle: TextView
    /**
     * Container for the rows of nearby networks.
     */
    private lateinit var layoutNearbyList: LinearLayout

    // Tools tab
    private lateinit var lblTraceTitle: TextView
    private lateinit var etTraceHost: EditText
    private lateinit var btnRunTrace: MaterialButton
    private lateinit var tvTraceOutput: TextView
    /**
     * Container for the traceroute hop rows. The raw text goes to tvTraceOutput.
     */
    private lateinit var layoutTraceHops: LinearLayout
    private lateinit var lblRouterRecTitle: TextView
    private lateinit var lblRouterQ1: TextView
    private lateinit var lblRouterQ2: TextView
    private lateinit var lblRouterQ3: TextView
    /**
     * Three spinners whose values are read when btnRecommendRouter is tapped. The result is
     * written to tvRouterRecResult.
     */
    private lateinit var spRouterSize: Spinner
    private lateinit var spRouterDevices: Spinner
    private lateinit var spRouterUsage: Spinner
    private lateinit var btnRecommendRouter: MaterialButton
    private lateinit var tvRouterRecResult: TextView

    /**
     * Resolves every view field from the current content view. It must run after the layout has
     * been set, because findViewById only searches the inflated hierarchy. Each id has to exist in
     * that layout and match the declared view type, or the lookup or a later use fails.
     */
    private fun bindViews() {
        // Lookups are grouped by screen area in the same order as the field declarations, so a new
        // view can be added in both places side by side.
        swipeDiagRefresh = findViewById(R.id.swipeDiagRefresh)
        tvTopSsid = findViewById(R.id.tvTopSsid)
        tvTopSub = findViewById(R.id.tvTopSub)
        tvBatteryWarning = findViewById(R.id.tvBatteryWarning)
        btnGrantLocation = findViewById(R.id.btnGrantLocation)
        tvPathIspTitle = findViewById(R.id.tvPathIspTitle)
        tvPathIspIp = findViewById(R.id.tvPathIspIp)
        tvPathIsp = findViewById(R.id.tvPathIsp)
        tvPathRouterTitle = findViewById(R.id.tvPathRouterTitle)
        tvPathRouterIp = findViewById(R.id.tvPathRouterIp)
        tvPathRouter = findViewById(R.id.tvPathRouter)
        tvPathPhoneTitle = findViewById(R.id.tvPathPhoneTitle)
        tvPathPhoneIp = findViewById(R.id.tvPathPhoneIp)
        tvPathPhone = findViewById(R.id.tvPathPhone)
        btnRunFullCheck = findViewById(R.id.btnRunFullCheck)
        layoutCheckProgress = findViewById(R.id.layoutCheckProgress)
        progressFullCheck = findViewById(R.id.progressFullCheck)
        tvCheckStep = findViewById(R.id.tvCheckStep)

        // Some views in this block are declared elsewhere in the class but are still resolved here
        // with the rest.
        layoutVerdict = findViewById(R.id.layoutVerdict)
        tvVerdictTag = findViewById(R.id.tvVerdictTag)
        tvVerdictTitle = findViewById(R.id.tvVerdictTitle)
        tvVerdictDesc = findViewById(R.id.tvVerdictDesc)
        layoutIssuesList = findViewById(R.id.layoutIssuesList)
        layoutSpeedComparison = findViewById(R.id.layoutSpeedComparison)
        lblVerdictWifiSpeed = findViewById(R.id.lblVerdictWifiSpeed)
        tvVerdictWifiSpeed = findViewById(R.id.tvVerdictWifiSpeed)
        tvVerdictWifiSpeedSub = findViewById(R.id.tvVerdictWifiSpeedSub)
        lblVerdictNetSpeed = findViewById(R.id.lblVerdictNetSpeed)
        tvVerdictNetSpeed = findViewById(R.id.tvVerdictNetSpeed)
        tvVerdictNetSpeedSub = findViewById(R.id.tvVerdictNetSpeedSub)
        btnSendToIsp = findViewById(R.id.btnSendToIsp)
        btnExportPdf = findViewById(R.id.btnExportPdf)
        btnViewReport = findViewById(R.id.btnViewReport)

        lblStatusCardTitle = findViewById(R.id.lblStatusCardTitle)
        lblMetricSignal = findViewById(R.id.lblMetricSignal)
        lblMetricLink = findViewById(R.id.lblMetricLink)
        lblMetricChannel = findViewById(R.id.lblMetricChannel)
        lblMetricRouterPing = findViewById(R.id.lblMetricRouterPing)
        lblMetricDns = findViewById(R.id.lblMetricDns)
        lblMetricPhone = findViewById(R.id.lblMetricPhone)

        tvMetricSignal = findViewById(R.id.tvMetricSignal)
        tvMetricSignalSub = findViewById(R.id.tvMetricSignalSub)
        tvMetricLink = findViewById(R.id.tvMetricLink)
        tvMetricLinkSub = findViewById(R.id.tvMetricLinkSub)
        tvMetricChannel = findViewById(R.id.tvMetricChannel)
        tvMetricChannelSub = findViewById(R.id.tvMetricChannelSub)
        tvMetricRouterPing = findViewById(R.id.tvMetricRouterPing)
        tvMetricRouterPingSub = findViewById(R.id.tvMetricRouterPingSub)
        tvMetricDns = findViewById(R.id.tvMetricDns)
        tvMetricDnsSub = findViewById(R.id.tvMetricDnsSub)
        tvMetricPhone = findViewById(R.id.tvMetricPhone)
        tvMetricPhoneSub = findViewById(R.id.tvMetricPhoneSub)

        lblLivePingTitle = findViewById(R.id.lblLivePingTitle)
        lblLivePingInterval = findViewById(R.id.lblLivePingInterval)
        layoutLivePingRows = findViewById(R.id.layoutLivePingRows)
        btnAddPingHost = findViewById(R.id.btnAddPingHost)

        lblHomeWifiConnTitle = findViewById(R.id.lblHomeWifiConnTitle)
        tvHomeWifiDetails = findViewById(R.id.tvHomeWifiDetails)
        lblHomeWifiGraphsTitle = findViewById(R.id.lblHomeWifiGraphsTitle)
        lblHomeGraphSignal = findViewById(R.id.lblHomeGraphSignal)
        tvHomeGraphSignalVal = findViewById(R.id.tvHomeGraphSignalVal)
        graphHomeWifiSignal = findViewById(R.id.graphHomeWifiSignal)
        lblHomeGraphThroughput = findViewById(R.id.lblHomeGraphThroughput)
        tvHomeGraphThroughputVal = findViewById(R.id.tvHomeGraphThroughputVal)
        graphHomeWifiThroughput = findViewById(R.id.graphHomeWifiThroughput)
        lblHomeGraphLatency = findViewById(R.id.lblHomeGraphLatency)
        tvHomeGraphLatencyVal = findViewById(R.id.tvHomeGraphLatencyVal)
        graphHomeWifiLatency = findViewById(R.id.graphHomeWifiLatency)

        // The four nav and tab groups below must use the same tab order as their declarations
        // above.
        navHomeWrap = findViewById(R.id.navHomeWrap)
        navWifiWrap = findViewById(R.id.navWifiWrap)
        navNearbyWrap = findViewById(R.id.navNearbyWrap)
        navToolsWrap = findViewById(R.id.navToolsWrap)

        ivTabHome = findViewById(R.id.ivTabHome)
        ivTabWifi = findViewById(R.id.ivTabWifi)
        ivTabNearby = findViewById(R.id.ivTabNearby)
        ivTabTools = findViewById(R.id.ivTabTools)

        btnTabHome = findViewById(R.id.btnTabHome)
        btnTabWifi = findViewById(R.id.btnTabWifi)
        btnTabNearby = findViewById(R.id.btnTabNearby)
        btnTabTools = findViewById(R.id.btnTabTools)

        tabHome = findViewById(R.id.tabHome)
        tabWifi = findViewById(R.id.tabWifi)
        tabNearby = findViewById(R.id.tabNearby)
        tabTools = findViewById(R.id.tabTools)

        // Radar and distance views for the Wi-Fi tab.
        wifiRadarView = findViewById(R.id.wifiRadarView)
        tvWifiDistance = findViewById(R.id.tvWifiDistance)

        lblWifiConnTitle = findViewById(R.id.lblWifiConnTitle)
        tvWifiDetails = findViewById(R.id.tvWifiDetails)

        lblWifiGraphsTitle = findViewById(R.id.lblWifiGraphsTitle)
        lblGraphSignal = findViewById(R.id.lblGraphSignal)
        tvGraphSignalVal = findViewById(R.id.tvGraphSignalVal)
        graphWifiSignal = findViewById(R.id.graphWifiSignal)
        lblGraphThroughput = findViewById(R.id.lblGraphThroughput)
        tvGraphThroughputVal = findViewById(R.id.tvGraphThroughputVal)
        graphWifiThroughput = findViewById(R.id.graphWifiThroughput)
        lblGraphLatency = findViewById(R.id.lblGraphLatency)
        tvGraphLatencyVal = findViewById(R.id.tvGraphLatencyVal)
        graphWifiLatency = findViewById(R.id.graphWifiLatency)

        lblNetDetailsTitle = findViewById(R.id.lblNetDetailsTitle)
        tvNetDetailsBody = findViewById(R.id.tvNetDetailsBody)
        tvLanCountTitle = findViewById(R.id.tvLanCountTitle)
        btnScanLan = findViewById(R.id.btnScanLan)
        tvLanScanStatus = findViewById(R.id.tvLanScanStatus)
        layoutLanDevices = findViewById(R.id.layoutLanDevices)

        btnBandAll = findViewById(R.id.btnBandAll)
        btnBand24 = findViewById(R.id.btnBand24)
        btnBand5 = findViewById(R.id.btnBand5)
        lblConflictMapTitle = findViewById(R.id.lblConflictMapTitle)
        btnScanNearby = findViewById(R.id.btnScanNearby)
        channelMapView = findViewById(R.id.channelMapView)
        tvChannelAdvice = findViewById(R.id.tvChannelAdvice)
        tvBluetoothAlert = findViewById(R.id.tvBluetoothAlert)
        lblConnectedRouterTitle = findViewById(R.id.lblConnectedRouterTitle)
        tvConnectedRouterBody = findViewById(R.id.tvConnectedRouterBody)
        lblNearbyListTitle = findViewById(R.id.lblNearbyListTitle)
        layoutNearbyList = findViewById(R.id.layoutNearbyList)

        lblTraceTitle = findViewById(R.id.lblTraceTitle)
        etTraceHost = findViewById(R.id.etTraceHost)
        btnRunTrace = findViewById(R.id.btnRunTrace)
        tvTraceOutput = findViewById(R.id.tvTraceOutput)
        layoutTraceHops = findViewById(R.id.layoutTraceHops)

        lblRouterRecTitle = findViewById(R.id.lblRouterRecTitle)
        lblRouterQ1 = findViewById(R.id.lblRouterQ1)
        lblRouterQ2 = findViewById(R.id.lblRouterQ2)
        lblRouterQ3 = findViewById(R.id.lblRouterQ3)
        spRouterSize = findViewById(R.id.spRouterSize)
        spRouterDevices = findViewById(R.id.spRouterDevices)
        spRouterUsage = findViewById(R.id.spRouterUsage)
        btnRecommendRouter = findViewById(R.id.btnRecommendRouter)
        tvRouterRecResult = findViewById(R.id.tvRouterRecResult)
    }
}
