package com.torvodor.portal.diagnostics

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.torvodor.portal.AppLocale
import com.torvodor.portal.R
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class DiagnosticsActivity : AppCompatActivity() {
    private lateinit var engine: NetworkDiagnosticEngine
    private lateinit var advancedTools: AdvancedNetworkTools
    private val workerExecutor = Executors.newSingleThreadExecutor()
    /**
     * This pool allows at most 10 pings to run at once, and any extra tasks wait in its queue.
     */
    private val pingPool: ExecutorService = Executors.newFixedThreadPool(10)
    private val livePingExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Being atomic, this flag supports a compare-and-set from any thread, so at most one caller
     * can switch it from false to true.
     */
    private val isFullCheckRunning = AtomicBoolean(false)
    private var livePingFuture: java.util.concurrent.ScheduledFuture<*>? = null

    private var currentConfig: DiagnosticConfig? = null
    private var publicIspInfo: PublicIspInfo? = null
    private var lastReport: FullDiagnosticReport? = null
    private var lastNearbyResult: ChannelHealthResult? = null
    private var lastDeviceCount: Int? = null
    private var reachablePublicPingHost: String = ""
    /**
     * This starts as the fallback list, so a server list exists before anything replaces it.
     */
    private var activeServers: List<SpeedServer> = defaultFallbackServers()
    private var customPingHost: String = ""

    /**
     * A LinkedHashMap keeps entries in insertion order, so iterating the rows follows the order in
     * which they were added.
     */
    private val pingRows = LinkedHashMap<String, PingRowHolder>()

    private lateinit var swipeDiagRefresh: SwipeRefreshLayout
    internal lateinit var tvCheckStep: TextView

    private lateinit var tabHome: View
    private lateinit var tabNearby: View
    private lateinit var tabTools: View
    private lateinit var tabWifi: View
    private lateinit var btnTabHome: TextView
    private lateinit var btnTabNearby: TextView
    private lateinit var btnTabTools: TextView
    private lateinit var btnTabWifi: TextView
    private lateinit var ivTabHome: android.widget.ImageView
    private lateinit var ivTabNearby: android.widget.ImageView
    private lateinit var ivTabTools: android.widget.ImageView
    private lateinit var ivTabWifi: android.widget.ImageView

    private lateinit var navHomeWrap: LinearLayout
    private lateinit var navNearbyWrap: LinearLayout
    private lateinit var navToolsWrap: LinearLayout
    private lateinit var navWifiWrap: LinearLayout

    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var btnViewReport: MaterialButton
    private lateinit var btnExportPdf: MaterialButton
    private lateinit var btnScanNearby: MaterialButton
    private lateinit var btnScanLan: MaterialButton
    private lateinit var btnRunTrace: MaterialButton
    private lateinit var btnGrantLocation: MaterialButton
    private lateinit var btnRecommendRouter: MaterialButton
    private lateinit var btnBand24: MaterialButton
    private lateinit var btnBand5: MaterialButton
    private lateinit var btnBandAll: MaterialButton
    private lateinit var btnSendToIsp: MaterialButton
    
    /**
     * "ALL" is the starting value of the band filter.
     */
    private var selectedBandFilter: String = "ALL"

    private lateinit var tvTopSsid: TextView
    private lateinit var tvTopSub: TextView

    private lateinit var tvVerdictTitle: TextView
    private lateinit var tvVerdictDesc: TextView
    private lateinit var tvVerdictTag: TextView
    private lateinit var tvVerdictWifiSpeed: TextView
    private lateinit var tvVerdictWifiSpeedSub: TextView
    private lateinit var tvVerdictNetSpeed: TextView
    private lateinit var tvVerdictNetSpeedSub: TextView

    private lateinit var tvPathPhone: TextView
    private lateinit var tvPathPhoneIp: TextView
    private lateinit var tvPathRouter: TextView
    private lateinit var tvPathRouterIp: TextView
    private lateinit var tvPathIsp: TextView
    private lateinit var tvPathIspIp: TextView

    private lateinit var lblMetricSignal: TextView
    private lateinit var lblMetricLink: TextView
    private lateinit var lblMetricRouterPing: TextView
    private lateinit var lblMetricChannel: TextView
    private lateinit var lblMetricDns: TextView
    private lateinit var lblMetricPhone: TextView

    private lateinit var tvMetricSignal: TextView
    private lateinit var tvMetricSignalSub: TextView
    private lateinit var tvMetricLink: TextView
    private lateinit var tvMetricLinkSub: TextView
    private lateinit var tvMetricRouterPing: TextView
    private lateinit var tvMetricRouterPingSub: TextView
    private lateinit var tvMetricChannel: TextView
    private lateinit var tvMetricChannelSub: TextView
    private lateinit var tvMetricDns: TextView
    private lateinit var tvMetricDnsSub: TextView
    private lateinit var tvMetricPhone: TextView
    private lateinit var tvMetricPhoneSub: TextView

    private lateinit var tvBatteryWarning: TextView
    private lateinit var tvBluetoothAlert: TextView
    private lateinit var tvHomeWifiDetails: TextView
    private lateinit var tvHomeGraphSignalVal: TextView
    private lateinit var tvHomeGraphThroughputVal: TextView
    private lateinit var tvHomeGraphLatencyVal: TextView
    private lateinit var tvWifiDetails: TextView
    private lateinit var tvGraphSignalVal: TextView
    private lateinit var tvGraphThroughputVal: TextView
    private lateinit var tvGraphLatencyVal: TextView
    private lateinit var tvNetDetailsBody: TextView

    private lateinit var graphHomeWifiSignal: SparklineView
    private lateinit var graphHomeWifiThroughput: SparklineView
    private lateinit var graphHomeWifiLatency: SparklineView
    private lateinit var graphWifiSignal: SparklineView
    private lateinit var graphWifiThroughput: SparklineView
    private lateinit var graphWifiLatency: SparklineView

    private lateinit var layoutCheckProgress: View
    private lateinit var progressFullCheck: LinearProgressIndicator

    private lateinit var layoutVerdict: View
    private lateinit var layoutSpeedComparison: View
    private lateinit var layoutIssuesList: LinearLayout
    private lateinit var layoutLivePingRows: LinearLayout

    private lateinit var tvWifiDistance: TextView
    private lateinit var wifiRadarView: WifiRadarView
    private lateinit var channelMapView: ChannelMapView
    private lateinit var tvChannelAdvice: TextView

    private lateinit var spRouterUsage: Spinner
    private lateinit var spRouterSize: Spinner
    private lateinit var spRouterDevices: Spinner
    private lateinit var tvRouterRecResult: TextView

    private lateinit var etTraceHost: EditText
    private lateinit var tvTraceOutput: TextView
    private lateinit var layoutTraceHops: LinearLayout

    private lateinit var layoutNearbyList: LinearLayout
    private lateinit var layoutLanDevices: LinearLayout
    private lateinit var tvLanCountTitle: TextView

    private lateinit var lblStatusCardTitle: TextView
    private lateinit var lblHomeWifiConnTitle: TextView
    private lateinit var lblWifiConnTitle: TextView
    private lateinit var lblNetDetailsTitle: TextView
    private lateinit var lblHomeWifiGraphsTitle: TextView
    private lateinit var lblHomeGraphSignal: TextView
    private lateinit var lblHomeGraphThroughput: TextView
    private lateinit var lblHomeGraphLatency: TextView
    private lateinit var lblWifiGraphsTitle: TextView
    private lateinit var lblGraphSignal: TextView
    private lateinit var lblGraphThroughput: TextView
    private lateinit var lblGraphLatency: TextView
    private lateinit var lblTraceTitle: TextView
    private lateinit var lblNearbyListTitle: TextView
    private lateinit var lblLivePingTitle: TextView
    private lateinit var lblLivePingInterval: TextView
    private lateinit var btnAddPingHost: TextView
    private lateinit var tvPathPhoneTitle: TextView
    private lateinit var tvPathRouterTitle: TextView
    private lateinit var tvPathIspTitle: TextView
    private lateinit var lblConnectedRouterTitle: TextView
    private lateinit var tvConnectedRouterBody: TextView
    private lateinit var lblRouterRecTitle: TextView
    private lateinit var lblRouterQ1: TextView
    private lateinit var lblRouterQ2: TextView
    private lateinit var lblRouterQ3: TextView
    private lateinit var tvLanScanStatus: TextView
    private lateinit var lblVerdictWifiSpeed: TextView
    private lateinit var lblVerdictNetSpeed: TextView
    private lateinit var lblConflictMapTitle: TextView
    
    private var lastDnsResolveMs: Double = -1.0

    /**
     * This is registered as a field initializer because launchers must be registered before the
     * activity reaches STARTED. The granted map is ignored, and the banner is rebuilt from the
     * current permission state instead.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        updatePermissionBanner()
        refreshSnapshotOnce()
    }

    /**
     * Night mode is set before super.onCreate so the delegate applies it before the layout is
     * inflated and the activity need not be recreated. Any stored value other than "dark" or
     * "light", including none, leaves the default mode unchanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val prefs = getSharedPreferences("netcare_isp_prefs", MODE_PRIVATE)
        val savedTheme = prefs.getString("portal_theme", null)
        if (savedTheme == "dark") {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        } else if (savedTheme == "light") {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        }
        super.onCreate(savedInstanceState)
        
        // Full screen edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_diagnostics)
        
        applyEdgeToEdgeInsets()
        applySystemBarsTheme()
        
        engine = NetworkDiagnosticEngine(this)
        advancedTools = AdvancedNetworkTools(this)
        // Every lateinit view must be bound before the graph, row and listener setup below.
        // Touching one earlier throws UninitializedPropertyAccessException.
        bindViews()
        graphWifiSignal.configure("#16A34A", true)
        graphWifiThroughput.configure("#0EA5E9", true)
        graphWifiLatency.configure("#F59E0B", true)
        graphHomeWifiSignal.configure("#16A34A", true)
        graphHomeWifiThroughput.configure("#0EA5E9", true)
        graphHomeWifiLatency.configure("#F59E0B", true)
        buildLivePingRows()
        applyLocalization()
        setupListeners()
        updatePermissionBanner()
        loadRemoteConfigAndPublicIsp()
        refreshSnapshotOnce()
        autoQuickScanDeviceCount()
    }
    
    private fun applyEdgeToEdgeInsets() {
        val rootContainer = findViewById<View>(R.id.rootDiagContainer)
        val topAppBar = findViewById<View>(R.id.topAppBar)
        // The listener can run more than once. Only the app bar's top padding and the root's
        // bottom padding are replaced, not added to, so repeated dispatch never stacks padding.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply top padding to the app bar so it sits properly below the status bar
            topAppBar.setPadding(topAppBar.paddingLeft, systemBars.top, topAppBar.paddingRight, topAppBar.paddingBottom)
            // Apply bottom padding so the content clears the system navigation bar
            v.setPadding(0, 0, 0, systemBars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun applySystemBarsTheme() {
        try {
            // uiMode is read after the night mode chosen in onCreate has taken effect, so the bar
            // icon contrast matches the theme in use.
            @Suppress("DEPRECATION")
            val nightMode = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            val isDarkTheme = nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            
            val navBgColor = ContextCompat.getColor(this, R.color.diag_nav_bg)
            window.statusBarColor = navBgColor
            window.navigationBarColor = navBgColor
            
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !isDarkTheme
            insetsController.isAppearanceLightNavigationBars = !isDarkTheme
        } catch (_: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        startLivePingLoop()
    }

    override fun onPause() {
        super.onPause()
        // Live pinging runs only while the activity is in the foreground. cancel(true) interrupts
        // a ping already in flight, and onResume schedules a new loop.
        livePingFuture?.cancel(true)
        livePingFuture = null
    }

    override fun onDestroy() {
        livePingFuture?.cancel(true)
        // shutdownNow interrupts running tasks and drops queued ones, so no worker keeps running
        // past onDestroy. These executors cannot be restarted afterwards.
        livePingExecutor.shutdownNow()
        pingPool.shutdownNow()
        workerExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun t(bn: String, en: String): String = AppLocale.t(this, bn, en)

}
