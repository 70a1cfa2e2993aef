/*
 * Runs a four-tab network self-diagnostic screen. While the screen is resumed, a live loop
 * refreshes Wi-Fi, device and ping readings about once a second. An on-demand full check builds a
 * FullDiagnosticReport that feeds the verdict panel, the report sheet, the PDF share and the
 * support ticket. Blocking work goes to three executors: one worker thread for config, full check,
 * scans, traceroute, ticket and PDF; one scheduler for the live loop; and a pool for the loop's
 * parallel pings, with results posted back through runOnUiThread. Shared fields carry data between
 * these paths, and isFullCheckRunning pauses the live loop during a full check.
 */
package com.torvodor.portal.diagnostics

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.torvodor.portal.AppLocale
import com.torvodor.portal.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lifecycle order: onCreate builds the UI and starts the one-shot loads, onResume starts the live
 * ping loop, onPause cancels it, and onDestroy shuts down all three executors. Work that depends
 * on the views or the ping rows can only run after onCreate has finished binding and building
 * them.
 */
class DiagnosticsActivity : AppCompatActivity() {
    /**
     * Created in onCreate with this activity. Every snapshot, ping, speed test, verdict, ticket
     * and PDF call in this class goes through it. It is called from the UI thread
     * (refreshSnapshotOnce, the router node, setBandFilter), the worker thread, the live-loop
     * scheduler and the ping pool alike.
     */
    private lateinit var engine: NetworkDiagnosticEngine
    // ── Advanced Coder Tools ──────────────────────────────────────────────────
    private lateinit var advancedTools: AdvancedNetworkTools
    /**
     * A single thread, so worker tasks run strictly one after another in submission order. A full
     * check tapped while a LAN scan or traceroute is still running waits for it to finish, and the
     * progress block meanwhile shows the step-1 text that startFullCheck sets before queuing.
     */
    private val workerExecutor = Executors.newSingleThreadExecutor()
    /**
     * This pool allows at most 10 pings to run at once, and any extra tasks wait in its queue.
     * Each tick submits one task per pinged row plus two DNS tasks. With more than eight rows, some
     * tasks wait for a free thread.
     */
    private val pingPool: ExecutorService = Executors.newFixedThreadPool(10)
    /**
     * Runs only the live ping tick. Because it has one thread, two ticks never overlap even when
     * one tick runs long.
     */
    private val livePingExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set by compareAndSet in startFullCheck and cleared in that task's finally block. Each live
     * tick reads it first and returns at once while it is set, so no new live pings start during a
     * full check. A tick that passed this test just before the check began still finishes.
     */
    private val isFullCheckRunning = AtomicBoolean(false)
    /**
     * Handle of the scheduled live loop. It is cancelled with interruption in onPause, in
     * onDestroy and before every restart, so at most one loop is scheduled through this field.
     */
    private var livePingFuture: ScheduledFuture<*>? = null

    // ── Config / State ────────────────────────────────────────────────────────
    private var currentConfig: DiagnosticConfig? = null
    // ── ISP info ──────────────────────────────────────────────────────────────
    private var publicIspInfo: PublicIspInfo? = null
    /**
     * Assigned only at the end of a full check that completed every step. The ticket, report sheet
     * and PDF actions read it and show a run-diagnostics toast while it is still null.
     */
    private var lastReport: FullDiagnosticReport? = null
    /**
     * Result of the most recent nearby channel scan. It is kept so setBandFilter can redraw the
     * list for another band without rescanning, and it is null until the first scan finishes.
     */
    private var lastNearbyResult: ChannelHealthResult? = null
    // Cache for results
    private var lastDeviceCount: Int? = null
    /**
     * Empty until engine.resolveReachablePublicPingHost has returned for the current ISP info.
     * Every reader falls back to publicIspInfo.publicIp when this is blank: the ISP path label,
     * the public_ip ping row, the full check's public ping and the network details card.
     */
    private var reachablePublicPingHost: String = ""
    /**
     * Starts as the two built-in servers and is replaced only by a non-empty server list from the
     * config. It is therefore never empty, and activeServers.first() in the full check cannot
     * throw.
     */
    private var activeServers: List<SpeedServer> = defaultFallbackServers()
    /**
     * Last host accepted in the add-host dialog, or empty before any. There is one custom host at
     * a time; a new entry replaces it in the same row.
     */
    private var customPingHost: String = ""

    /**
     * A LinkedHashMap keeps rows in insertion order, so iterating the rows follows the order in
     * which they were added; they are looked up by key, e.g. "custom" or "public_ip".
     */
    private val pingRows = LinkedHashMap<String, PingRowHolder>()

    private lateinit var swipeDiagRefresh: SwipeRefreshLayout
    /**
     * Holds the step text of the running full check. startFullCheck rewrites it at each of its
     * four steps.
     */
    internal lateinit var tvCheckStep: TextView

    // Tab containers
    private lateinit var tabHome: View
    private lateinit var tabNearby: View
    private lateinit var tabTools: View
    private lateinit var tabWifi: View
    // ── Bottom Navigation Tabs ────────────────────────────────────────────────
    private lateinit var btnTabHome: TextView
    private lateinit var btnTabNearby: TextView
    private lateinit var btnTabTools: TextView
    private lateinit var btnTabWifi: TextView
    private lateinit var ivTabHome: ImageView
    private lateinit var ivTabNearby: ImageView
    private lateinit var ivTabTools: ImageView
    private lateinit var ivTabWifi: ImageView

    private lateinit var navHomeWrap: LinearLayout
    private lateinit var navNearbyWrap: LinearLayout
    private lateinit var navToolsWrap: LinearLayout
    private lateinit var navWifiWrap: LinearLayout

    // Full check
    private lateinit var btnRunFullCheck: MaterialButton
    private lateinit var btnViewReport: MaterialButton
    private lateinit var btnExportPdf: MaterialButton
    private lateinit var btnScanNearby: MaterialButton
    private lateinit var btnScanLan: MaterialButton
    private lateinit var btnRunTrace: MaterialButton
    /**
     * Visible only while fine location permission is missing; updatePermissionBanner toggles it
     * after launch and after each permission result.
     */
    private lateinit var btnGrantLocation: MaterialButton
    private lateinit var btnRecommendRouter: MaterialButton
    private lateinit var btnBand24: MaterialButton
    private lateinit var btnBand5: MaterialButton
    // Nearby tab
    private lateinit var btnBandAll: MaterialButton
    private lateinit var btnSendToIsp: MaterialButton
    
    // "2.4", "5", anything else shows all bands
    private var selectedBandFilter: String = "ALL"

    // Top bar and connection path
    private lateinit var tvTopSsid: TextView
    // ── Views: Top ────────────────────────────────────────────────────────────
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
    // ─── Diagnostic header cards ──────────────────────────────────────────────
    private lateinit var tvPathRouter: TextView
    // Network path.
    private lateinit var tvPathRouterIp: TextView
    private lateinit var tvPathIsp: TextView
    private lateinit var tvPathIspIp: TextView

    private lateinit var lblMetricSignal: TextView
    private lateinit var lblMetricLink: TextView
    private lateinit var lblMetricRouterPing: TextView
    private lateinit var lblMetricChannel: TextView
    private lateinit var lblMetricDns: TextView
    private lateinit var lblMetricPhone: TextView

    // Metric cards.
    private lateinit var tvMetricSignal: TextView
    private lateinit var tvMetricSignalSub: TextView
    private lateinit var tvMetricLink: TextView
    private lateinit var tvMetricLinkSub: TextView
    // ─── Home section cards ───────────────────────────────────────────────────
    private lateinit var tvMetricRouterPing: TextView
    private lateinit var tvMetricRouterPingSub: TextView
    private lateinit var tvMetricChannel: TextView
    private lateinit var tvMetricChannelSub: TextView
    private lateinit var tvMetricDns: TextView
    private lateinit var tvMetricDnsSub: TextView
    private lateinit var tvMetricPhone: TextView
    private lateinit var tvMetricPhoneSub: TextView

    private lateinit var tvBatteryWarning: TextView
    // Views
    private lateinit var tvBluetoothAlert: TextView
    private lateinit var tvHomeWifiDetails: TextView
    private lateinit var tvHomeGraphSignalVal: TextView
    private lateinit var tvHomeGraphThroughputVal: TextView
    private lateinit var tvHomeGraphLatencyVal: TextView
    private lateinit var tvWifiDetails: TextView
    // Graph value labels.
    private lateinit var tvGraphSignalVal: TextView
    private lateinit var tvGraphThroughputVal: TextView
    // ─── Graph section ────────────────────────────────────────────────────────
    private lateinit var tvGraphLatencyVal: TextView
    private lateinit var tvNetDetailsBody: TextView

    private lateinit var graphHomeWifiSignal: SparklineView
    private lateinit var graphHomeWifiThroughput: SparklineView
    private lateinit var graphHomeWifiLatency: SparklineView
    // Sparkline tiles.
    private lateinit var graphWifiSignal: SparklineView
    private lateinit var graphWifiThroughput: SparklineView
    private lateinit var graphWifiLatency: SparklineView

    private lateinit var layoutCheckProgress: View
    private lateinit var progressFullCheck: LinearProgressIndicator

    // Verdict
    private lateinit var layoutVerdict: View
    // Speed comparison
    private lateinit var layoutSpeedComparison: View
    private lateinit var layoutIssuesList: LinearLayout
    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var layoutLivePingRows: LinearLayout

    // Detail text blocks.
    private lateinit var tvWifiDistance: TextView
    private lateinit var wifiRadarView: WifiRadarView
    private lateinit var channelMapView: ChannelMapView
    private lateinit var tvChannelAdvice: TextView

    private lateinit var spRouterUsage: Spinner
    // ── Router inputs ──
    private lateinit var spRouterSize: Spinner
    private lateinit var spRouterDevices: Spinner
    private lateinit var tvRouterRecResult: TextView

    private lateinit var etTraceHost: EditText
    private lateinit var tvTraceOutput: TextView
    private lateinit var layoutTraceHops: LinearLayout

    private lateinit var layoutNearbyList: LinearLayout
    private lateinit var layoutLanDevices: LinearLayout
    // LAN Scan
    private lateinit var tvLanCountTitle: TextView

    // Status metrics
    // ── Views: Home ───────────────────────────────────────────────────────────
    private lateinit var lblStatusCardTitle: TextView
    // Home Wi-Fi card
    // Home Graphs
    private lateinit var lblHomeWifiConnTitle: TextView
    // ── Views: Wi-Fi ──────────────────────────────────────────────────────────
    private lateinit var lblWifiConnTitle: TextView
    // ── Views: Network Details ────────────────────────────────────────────────
    private lateinit var lblNetDetailsTitle: TextView
    private lateinit var lblHomeWifiGraphsTitle: TextView
    private lateinit var lblHomeGraphSignal: TextView
    private lateinit var lblHomeGraphThroughput: TextView
    private lateinit var lblHomeGraphLatency: TextView
    private lateinit var lblWifiGraphsTitle: TextView
    private lateinit var lblGraphSignal: TextView
    private lateinit var lblGraphThroughput: TextView
    private lateinit var lblGraphLatency: TextView
    // ── Views: Tools ──────────────────────────────────────────────────────────
    private lateinit var lblTraceTitle: TextView
    private lateinit var lblNearbyListTitle: TextView
    // Live ping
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
    // ── Views: Top Summary Cards ──────────────────────────────────────────────
    private lateinit var lblVerdictWifiSpeed: TextView
    private lateinit var lblVerdictNetSpeed: TextView
    // 3D Conflict Map & Nearby Networks
    private lateinit var lblConflictMapTitle: TextView
    
    /**
     * Latest name-lookup time from the live loop, in milliseconds. It is -1.0 before the first
     * tick and after a lookup that failed or passed the 2 s wait. The DNS card subtitle tests it
     * with >= 0.
     */
    private var lastDnsResolveMs: Double = -1.0

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. The callback ignores the per-permission results. It
     * re-reads the fine location grant to show or hide the banner, then takes and renders one
     * fresh Wi-Fi snapshot.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        updatePermissionBanner()
        refreshSnapshotOnce()
    }

    /**
     * Order matters here. Night mode is chosen before super.onCreate. The layout is set before
     * insets and views are looked up. bindViews runs before anything touches a lateinit view. The
     * ping rows are built before loadRemoteConfigAndPublicIsp can post its update to the public_ip
     * row. The live loop itself starts later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A stored value of exactly dark or light forces that night mode app-wide. Any other
        // value, or no stored value, leaves the current default mode unchanged.
        val prefs = getSharedPreferences("netcare_isp_prefs", MODE_PRIVATE)
        val savedTheme = prefs.getString("portal_theme", null)
        if (savedTheme == "dark") {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        } else if (savedTheme == "light") {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Because setDefaultNightMode is called before super.onCreate, the AppCompat delegate
        // creates this activity in the chosen mode.
        super.onCreate(savedInstanceState)
        
        // Full screen edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_diagnostics)
        
        // Runs after setContentView because it looks up the root container and top bar, which
        // exist only once the layout is inflated.
        applyEdgeToEdgeInsets()
        applySystemBarsTheme()
        
        engine = NetworkDiagnosticEngine(this)
        advancedTools = AdvancedNetworkTools(this)
        bindViews()
        // Each of the six sparklines gets a color and a flag. The Wi-Fi tab graphs and the home
        // graphs use the same color per metric (signal, throughput, latency), so the pairs look
        // alike.
        graphWifiSignal.configure("#16A34A", true)
        graphWifiThroughput.configure("#0EA5E9", true)
        graphWifiLatency.configure("#F59E0B", true)
        graphHomeWifiSignal.configure("#16A34A", true)
        graphHomeWifiThroughput.configure("#0EA5E9", true)
        graphHomeWifiLatency.configure("#F59E0B", true)
        // Must run before loadRemoteConfigAndPublicIsp, whose UI callback writes the public_ip
        // row, and before onResume starts the loop that reads pingRows.
        buildLivePingRows()
        applyLocalization()
        setupListeners()
        updatePermissionBanner()
        // The last three calls start work. The config and ISP lookup and the device count are
        // queued on the worker thread in that order. refreshSnapshotOnce fills the telemetry views
        // right away on the UI thread.
        loadRemoteConfigAndPublicIsp()
        refreshSnapshotOnce()
        autoQuickScanDeviceCount()
    }
    
    /**
     * With decor fitting turned off, content draws under the system bars. Each time insets change,
     * this listener pads the top bar by the status bar height, keeping its other paddings, and
     * pads the root's bottom by the navigation bar height, zeroing the root's other paddings. The
     * insets are returned unchanged so child views still receive them.
     */
    private fun applyEdgeToEdgeInsets() {
        val rootContainer = findViewById<View>(R.id.rootDiagContainer)
        val topAppBar = findViewById<View>(R.id.topAppBar)
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply top padding to the app bar so it sits properly below the status bar
            topAppBar.setPadding(topAppBar.paddingLeft, systemBars.top, topAppBar.paddingRight, topAppBar.paddingBottom)
            // Apply bottom padding so the content clears the system navigation bar
            v.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }
    }

    /**
     * Paints both system bars with the nav background color. It asks for dark bar icons on the
     * light theme and light icons on the dark theme. Any exception is swallowed, so bar styling
     * can never stop onCreate.
     */
    private fun applySystemBarsTheme() {
        try {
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

    /**
     * Restarts the live loop each time the screen returns; startLivePingLoop cancels any earlier
     * future first.
     */
    override fun onResume() {
        super.onResume()
        startLivePingLoop()
    }

    /**
     * Cancelling with interruption stops the loop while the screen is hidden. The scheduler thread
     * stays alive, ready for the next onResume.
     */
    override fun onPause() {
        super.onPause()
        livePingFuture?.cancel(true)
        livePingFuture = null
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones on all three executors. Any later
     * execute or submit on them is rejected with an exception, so nothing may queue work after
     * this point.
     */
    override fun onDestroy() {
        livePingFuture?.cancel(true)
        livePingExecutor.shutdownNow()
        pingPool.shutdownNow()
        workerExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Passes the two text variants and this context to AppLocale.t. Every call site in this class
     * gives a Bengali string first and an English string second.
     */
    private fun t(bn: String, en: String): String = AppLocale.t(this, bn, en)

    /**
     * Assigns every lateinit view by id. Reading any of these properties before this runs throws,
     * so it must precede every method that touches them. Each id must exist in
     * activity_diagnostics; a missing id makes findViewById return null, and assigning that to a
     * non-null property fails at runtime.
     */
    private fun bindViews() {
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

    // ── Live ping rows ────────────────────────────────────────────────────────

    private fun buildLivePingRows() {
        // Clearing both the container and the map first keeps views and holders in step if this is
        // ever run again.
        layoutLivePingRows.removeAllViews()
        pingRows.clear()

        // Ping targets: key, label, host to port
        val targets = listOf(
            Triple("gateway",   "Router Gateway", "192.168.0.1"   to 80),
            Triple("public_ip", "Public IP",      "—"             to 80),
            Triple("cloudflare","Cloudflare",     "cloudflare.com" to 443),
            Triple("google",    "Google",         "google.com"    to 443),
            Triple("youtube",   "YouTube",        "youtube.com"   to 443),
            Triple("imo",       "imo",            "imo.im"        to 443),
            Triple("tiktok",    "TikTok",         "tiktok.com"    to 443),
            Triple("facebook",  "Facebook",       "facebook.com"  to 443),
            Triple("google_dns","Google DNS",     "8.8.8.8"       to 53),
            Triple("cf_dns",    "Cloudflare DNS", "1.1.1.1"       to 53),
            Triple("custom",    "Custom",         ""              to 443)
        )

        // Sizes below are in dp multiplied by the display density. For example, the 40 dp row
        // height becomes 110 px at density 2.75.
        val dp = resources.displayMetrics.density
        val primaryColor = ContextCompat.getColor(this, R.color.diag_text_primary)
        val secondaryColor = ContextCompat.getColor(this, R.color.diag_text_muted)

        // Each target becomes one row, stored in pingRows under its first value. The gateway row's
        // starting host is overwritten by the snapshot's gateway on every tick. The public_ip
        // host, a dash, keeps that row out of pinging until a public host is known. The custom row
        // starts empty and hidden. The port goes to measurePing as fallbackPort.
        targets.forEach { (key, label, hostPort) ->
            val (host, port) = hostPort

            // Outer row
            val row = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (40 * dp).toInt()
                )
                orientation = LinearLayout.HORIZONTAL
                gravity     = Gravity.CENTER_VERTICAL
                // Custom ping row starts hidden
                if (key == "custom") visibility = View.GONE
            }

            // State dot
            val dot = View(this@DiagnosticsActivity).apply {
                val sz = (8 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(sz, sz).also {
                    it.marginEnd = (10 * dp).toInt()
                }
                // Neutral gray until the row's first result, when updatePingRow recolors it red,
                // amber or green.
                setBackgroundColor(Color.parseColor("#94A3B8"))
            }

            // Name + host labels
            val labelBox = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                orientation = LinearLayout.VERTICAL
            }
            val nameView = TextView(this).apply {
                text = label
                textSize = 12f
                setTypeface(null, Typeface.BOLD)
                setTextColor(primaryColor)
            }
            val hostView = TextView(this).apply {
                text = host
                textSize = 10f
                setTextColor(secondaryColor)
            }
            labelBox.addView(nameView)
            labelBox.addView(hostView)

            // Sparkline
            val sparkline = SparklineView(this@DiagnosticsActivity).apply {
                layoutParams = LinearLayout.LayoutParams((72 * dp).toInt(), (22 * dp).toInt()).also {
                    it.marginEnd = (8 * dp).toInt()
                }
            }

            // Latency display (right side)
            val latencyView = TextView(this@DiagnosticsActivity).apply {
                layoutParams = LinearLayout.LayoutParams((56 * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                gravity = Gravity.END
                // Stays as the dash text for any row that is never pinged, such as a hidden custom
                // row.
                text = "-- ms"
                textSize = 12f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#16A34A"))
            }

            row.addView(dot)
            row.addView(labelBox)
            row.addView(sparkline)
            row.addView(latencyView)
            layoutLivePingRows.addView(row)

            // The holder keeps direct references to the row's views so the live loop updates them
            // without lookups. host is mutable because the gateway, public_ip and custom rows
            // change it after creation.
            pingRows[key] = PingRowHolder(key, label, host, port, row, dot, nameView, hostView, sparkline, latencyView)
        }
    }

    /**
     * Rewrites every static label and also reads currentConfig and publicIspInfo. That is why it
     * runs again once the config and ISP lookup finishes: to show the client name, client code and
     * ISP name. It ends by rebuilding the router spinner adapters.
     */
    private fun applyLocalization() {
        // With a config that has a client, the subtitle joins the client name and client code.
        // Without one, it shows the localized default.
        tvTopSub.text = currentConfig?.client?.let { "${it.name} • ID: ${it.clientCode}" }
            ?: t("নেটওয়ার্ক সেল্ফ-ডায়াগনস্টিক", "Network Self-Diagnostic")

        tvBatteryWarning.text = t(
            "ফোনে Battery Saver চালু বা চার্জ কম — এতে ইন্টারনেট ধীর মনে হতে পারে।",
            "Battery Saver is ON or battery is low — this may slow down your connection."
        )
        btnGrantLocation.text = t(
            "Wi-Fi নাম ও আশেপাশের চ্যানেল দেখতে লোকেশন পারমিশন দিন",
            "Grant location permission to view Wi-Fi SSID & nearby channels"
        )

        val ispLabel = publicIspInfo?.ispName ?: "ISP"
        tvPathIspTitle.text  = ispLabel
        // Falls back to the public IP when no public ping host has been found
        tvPathIspIp.text     = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "—" }
        tvPathRouterTitle.text = t("রাউটার", "Router")
        // The phone node shows at most the first 16 characters of the device model.
        tvPathPhoneTitle.text  = Build.MODEL.take(16)

        btnRunFullCheck.text = "Run Diagnostics"
        btnSendToIsp.text    = t("ISP-তে পাঠান", "Send to ISP")
        btnExportPdf.text    = "PDF"
        btnViewReport.text   = t("রিপোর্ট দেখুন", "View Report")

        lblVerdictWifiSpeed.text = t("Wi-Fi রাউটার স্পিড", "Wi-Fi Router Speed")
        lblVerdictNetSpeed.text  = t("ইন্টারনেট স্পিড", "Internet Speed")
        lblStatusCardTitle.text  = t("স্ট্যাটাস কার্ড (6টি লাইভ মেট্রিক)", "Status Card (6 Live Metrics)")
        lblMetricSignal.text     = t("সিগন্যাল", "Signal")
        lblMetricLink.text       = t("লিংক স্পিড", "Link speed")
        lblMetricChannel.text    = "Wi-Fi + BT"
        lblMetricRouterPing.text = t("গেটওয়ে", "Gateway")
        lblMetricDns.text        = t("ডিএনএস", "DNS")
        lblMetricPhone.text      = t("এই ফোন", "This phone")

        lblLivePingTitle.text    = t("লাইভ পিং", "Live Ping")
        lblLivePingInterval.text = t("প্রতি 1 সে.", "every 1 s")
        btnAddPingHost.text      = t("+ IP বা হোস্টনেম যোগ করুন", "+ Add an IP or hostname")

        lblHomeWifiConnTitle.text   = t("সংযুক্ত Wi-Fi-এর বিস্তারিত", "Connected Wi-Fi Details")
        lblHomeWifiGraphsTitle.text = t("লাইভ পারফরম্যান্স গ্রাফ", "Live Performance Graphs")
        lblHomeGraphSignal.text     = t("সিগন্যাল", "Signal")
        lblHomeGraphThroughput.text = t("স্পিড", "Throughput")
        lblHomeGraphLatency.text    = t("ল্যাটেন্সি", "Latency")

        btnTabHome.text   = t("হোম", "Home")
        btnTabWifi.text   = "Wi-Fi"
        btnTabNearby.text = "Near"
        btnTabTools.text  = t("ট্রেস", "Trace")

        lblWifiConnTitle.text   = t("সংযুক্ত Wi-Fi-এর বিস্তারিত", "Connected Wi-Fi Details")
        lblWifiGraphsTitle.text = t("লাইভ পারফরম্যান্স গ্রাফ", "Live Performance Graphs")
        lblGraphSignal.text     = t("সিগন্যাল", "Signal")
        lblGraphThroughput.text = t("স্পিড", "Throughput")
        lblGraphLatency.text    = t("ল্যাটেন্সি", "Latency")

        lblNetDetailsTitle.text  = t("নেটওয়ার্ক ডিটেইলস", "Network Details")
        tvLanCountTitle.text     = t("সংযুক্ত ডিভাইস", "Connected devices")
        btnScanLan.text          = t("স্ক্যান", "Scan")
        tvLanScanStatus.text     = t(
            "আপনার Wi-Fi-তে কয়টি ডিভাইস চলছে দেখতে স্ক্যান করুন।",
            "Tap Scan to see active devices on your Wi-Fi network."
        )

        lblConflictMapTitle.text            = t("3D চ্যানেল কনফ্লিক্ট ম্যাপ", "3D Channel Conflict Map")
        btnScanNearby.text                  = t("রিফ্রেশ", "Refresh")
        tvBluetoothAlert.text               = t(
            "2.4 GHz Wi-Fi চলাকালে Bluetooth চালু থাকলে স্পিড কমতে পারে।",
            "Bluetooth is ON on 2.4 GHz Wi-Fi — this may reduce Wi-Fi speed."
        )
        lblConnectedRouterTitle.text        = t("বর্তমান সংযুক্ত রাউটার", "Connected Router")
        lblNearbyListTitle.text             = t("আশেপাশের Wi-Fi ও কনফ্লিক্ট বিশ্লেষণ", "Nearby Wi-Fi & Conflict Analysis")

        lblTraceTitle.text    = t("রুট ট্রেস (Traceroute)", "Route Trace")
        btnRunTrace.text      = "Trace"
        tvTraceOutput.text    = t(
            "Trace বাটনে চাপ দিলে রাউটার থেকে ডেস্টিনেশন পর্যন্ত প্রতিটি হপ দেখাবে।",
            "Tap Trace to inspect every hop from your router to the destination."
        )

        lblRouterRecTitle.text  = t("আপনার জন্য সেরা রাউটার", "Router Recommender")
        lblRouterQ1.text        = t("1. বাসা বা অফিসের আকার:", "1. Home or office size:")
        lblRouterQ2.text        = t("2. একসাথে কতটি ডিভাইস চলে:", "2. Connected devices:")
        lblRouterQ3.text        = t("3. মূল ব্যবহার:", "3. Primary usage:")
        btnRecommendRouter.text = t("সেরা রাউটার দেখুন", "Find Best Router")

        // Setting new adapters resets each spinner to its first item. Every run of
        // applyLocalization, including the one after a pull-to-refresh config load, discards the
        // router choices made so far.
        setupRouterSpinners()
    }

    /**
     * Wires every control once. Each handler either updates views directly on the UI thread or
     * hands blocking work to the worker thread.
     */
    private fun setupListeners() {
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        swipeDiagRefresh.setColorSchemeColors(Color.parseColor("#0EA5E9"))
        // Pull-to-refresh reloads config and ISP info with forceRefresh, renders a fresh snapshot
        // and recounts LAN devices. It rescans nearby networks only while the Nearby tab is the
        // one showing.
        swipeDiagRefresh.setOnRefreshListener {
            loadRemoteConfigAndPublicIsp(forceRefresh = true)
            refreshSnapshotOnce()
            autoQuickScanDeviceCount()

            if (tabNearby.visibility == View.VISIBLE) {
                runNearbyScan()
            }

            // The refresh spinner is hidden after a fixed 900 ms, not when the queued background
            // work finishes, which can take longer.
            swipeDiagRefresh.postDelayed({
                swipeDiagRefresh.isRefreshing = false
            }, 900)
        }

        findViewById<MaterialButton>(R.id.btnWifiSettings).setOnClickListener {
            try {
                // Falls back to the main settings screen when no activity handles the Wi-Fi
                // settings intent.
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }

        btnGrantLocation.setOnClickListener {
            // Fine location is always requested. NEARBY_WIFI_DEVICES is added only from Android 13
            // (TIRAMISU) on, where that permission exists.
            val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
            permissionLauncher.launch(perms.toTypedArray())
        }

        findViewById<View>(R.id.nodeRouter).setOnClickListener {
            // Reads the gateway on the UI thread and opens it as an http address. With no gateway
            // it shows a not-found toast. If no app can open the address, it shows the address
            // itself in a toast.
            val gw = engine.collectWifiSnapshot().gatewayIp
            if (gw.isBlank()) {
                Toast.makeText(this, t("\u09b0\u09be\u0989\u099f\u09be\u09b0\u09c7\u09b0 Gateway IP \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", "Router Gateway IP not found"), Toast.LENGTH_SHORT).show()
            } else {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://$gw"))) } catch (_: Exception) {
                    Toast.makeText(this, "http://$gw", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnRunFullCheck.setOnClickListener { startFullCheck() }
        btnSendToIsp.setOnClickListener { promptAndSendTicket() }
        btnExportPdf.setOnClickListener { exportAndSharePdf() }
        btnViewReport.setOnClickListener { showReportDrawer() }
        btnAddPingHost.setOnClickListener { promptAddCustomPingHost() }

        // Bottom Navigation Wrappers
        navHomeWrap.setOnClickListener { switchTab(0) }
        navWifiWrap.setOnClickListener { switchTab(1) }
        // Opening the Nearby tab always starts a fresh scan, so each visit queues one scan on the
        // worker thread.
        navNearbyWrap.setOnClickListener {
            switchTab(2)
            runNearbyScan()
        }
        navToolsWrap.setOnClickListener { switchTab(3) }

        // Traceroute shortcut chips
        findViewById<TextView>(R.id.chipTraceGoogle).setOnClickListener {
            etTraceHost.setText("8.8.8.8")
            runTracerouteUi()
        }
        findViewById<TextView>(R.id.chipTraceCf).setOnClickListener {
            etTraceHost.setText("1.1.1.1")
            runTracerouteUi()
        }
        findViewById<TextView>(R.id.chipTraceYt).setOnClickListener {
            etTraceHost.setText("youtube.com")
            runTracerouteUi()
        }

        // Network Maps
        btnScanLan.setOnClickListener { runLanScan() }
        btnScanNearby.setOnClickListener { runNearbyScan() }

        btnBandAll.setOnClickListener { setBandFilter("ALL") }
        btnBand24.setOnClickListener { setBandFilter("2.4") }
        btnBand5.setOnClickListener { setBandFilter("5") }

        // Route trace
        btnRunTrace.setOnClickListener { runTracerouteUi() }

        // Router recommendation
        btnRecommendRouter.setOnClickListener {
            // The three spinner positions, each 0 to 2 in the list order of setupRouterSpinners,
            // go straight to recommendRouter. The returned name and reason are shown together,
            // separated by a blank line.
            val areaSize = spRouterSize.selectedItemPosition
            val deviceCount = spRouterDevices.selectedItemPosition
            val usage = spRouterUsage.selectedItemPosition
            val (name, reason) = advancedTools.recommendRouter(areaSize, deviceCount, usage)
            tvRouterRecResult.visibility = View.VISIBLE
            tvRouterRecResult.text = "$name\n\n$reason"
        }
    }

    /**
     * Input is trimmed, and blank input is ignored. An accepted host replaces the custom row's
     * host, name label and host label and makes the row visible, so the next live tick pings it.
     * The row keeps its sparkline, so samples from an earlier custom host stay in that graph.
     */
    private fun promptAddCustomPingHost() {
        val input = EditText(this).apply {
            hint = "youtube.com / 1.1.1.1"
            // customPingHost is blank on first use, which leaves the field empty with the hint
            // showing.
            setText(customPingHost)
            setBackgroundResource(R.drawable.bg_input_rounded)
            // These paddings are raw pixels, not dp, unlike the sizes used for the ping rows.
            setPadding(32, 24, 32, 24)
        }
        AlertDialog.Builder(this)
            .setTitle(t("\u0995\u09be\u09b8\u09cd\u099f\u09ae \u09b9\u09cb\u09b8\u09cd\u099f \u09aa\u09bf\u0982 \u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8", "Add IP or Hostname"))
            .setView(input)
            .setPositiveButton(t("\u09af\u09cb\u0997 \u0995\u09b0\u09c1\u09a8", "Add")) { _, _ ->
                val host = input.text?.toString()?.trim().orEmpty()
                if (host.isNotBlank()) {
                    customPingHost = host
                    pingRows["custom"]?.let { row ->
                        row.host = host
                        row.titleView.text = host
                        row.hostView.text = host
                        row.container.visibility = View.VISIBLE
                    }
                }
            }
            .setNegativeButton(t("\u09ac\u09be\u09a4\u09bf\u09b2", "Cancel"), null)
            .show()
    }

    /**
     * Highlights the matching button. If a nearby scan has finished, it redraws that cached result
     * for the new band using a fresh Wi-Fi snapshot and device health; no new scan starts. Before
     * any scan, only the button colors change.
     */
    private fun setBandFilter(filter: String) {
        selectedBandFilter = filter

        val buttons = listOf(btnBandAll to "ALL", btnBand24 to "2.4", btnBand5 to "5")
        val activeColor = ColorStateList.valueOf(Color.parseColor("#0EA5E9"))
        val inactiveColor = ColorStateList.valueOf(Color.TRANSPARENT)
        val textInactive = ContextCompat.getColor(this, R.color.diag_text_secondary)

        buttons.forEach { (btn, value) ->
            val active = value == filter
            btn.backgroundTintList = if (active) activeColor else inactiveColor
            btn.setTextColor(if (active) Color.WHITE else textInactive)
        }

        lastNearbyResult?.let { res ->
            val wifi = engine.collectWifiSnapshot()
            renderNearbyResult(res, wifi, engine.collectDeviceHealth())
        }
    }

    /**
     * Index 0 to 3 follows Home, Wi-Fi, Nearby, Tools in all four lists. Only the matching tab is
     * shown, and only its nav item gets the pill background, accent icon and a visible label. An
     * index outside 0..3 hides every tab.
     */
    private fun switchTab(index: Int) {
        val tabs = listOf(tabHome, tabWifi, tabNearby, tabTools)
        val navWraps = listOf(navHomeWrap, navWifiWrap, navNearbyWrap, navToolsWrap)
        val icons = listOf(ivTabHome, ivTabWifi, ivTabNearby, ivTabTools)
        val labels = listOf(btnTabHome, btnTabWifi, btnTabNearby, btnTabTools)
        val accentColor = ContextCompat.getColor(this, R.color.diag_accent)
        val mutedColor = ContextCompat.getColor(this, R.color.diag_text_muted)
        tabs.forEachIndexed { i, view ->
            val active = i == index
            view.visibility = if (active) View.VISIBLE else View.GONE
            if (active) {
                navWraps[i].setBackgroundResource(R.drawable.bg_nav_pill)
                icons[i].setColorFilter(accentColor)
                labels[i].visibility = View.VISIBLE
            } else {
                navWraps[i].background = null
                icons[i].setColorFilter(mutedColor)
                labels[i].visibility = View.GONE
            }
        }
    }

    /**
     * Each list has three entries in a fixed order, because the recommend button passes the
     * selected position rather than the text.
     */
    private fun setupRouterSpinners() {
        val sizes = listOf(
            t("ছোট বাসা (< 800 বর্গফুট)", "Small home (< 800 sq ft)"),
            t("মাঝারি বাসা (800–1500 বর্গফুট)", "Medium home (800-1500 sq ft)"),
            t("ব\u09dc ডুপ্লেক্স / অফিস (> 1500 বর্গফুট)", "Large home / office (> 1500 sq ft)")
        )
        val devices = listOf(
            t("1–5টি ডিভাইস", "1-5 devices"),
            t("6–15টি ডিভাইস", "6-15 devices"),
            t("16+ ডিভাইস", "16+ devices")
        )
        val usages = listOf(
            t("সাধারণ ব্রাউজিং ও ভিডিও", "Browsing & HD video"),
            t("অনলাইন গেমিং / 4K স্ট্রিমিং", "Gaming & 4K streaming"),
            t("হেভি অফিস / স্মার্ট হোম", "Heavy office / Smart home")
        )
        spRouterSize.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sizes)
        spRouterDevices.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, devices)
        spRouterUsage.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, usages)
    }

    /**
     * Only fine location is checked. The banner hides once it is granted, even if
     * NEARBY_WIFI_DEVICES was denied.
     */
    private fun updatePermissionBanner() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        btnGrantLocation.visibility = if (granted) View.GONE else View.VISIBLE
    }

    /**
     * On the worker thread it fetches the config, then the public ISP info; a null from either
     * leaves the earlier value in place. A config with servers replaces activeServers, and new ISP
     * info triggers a lookup of a reachable public ping host. The UI part reapplies all labels,
     * then points the public_ip row and the ISP path label at that host, or at the raw public IP
     * when none was found.
     */
    private fun loadRemoteConfigAndPublicIsp(forceRefresh: Boolean = false) {
        workerExecutor.execute {
            val config = engine.fetchConfig()
            // forceRefresh reaches only the ISP info lookup; fetchConfig is called the same way
            // every time.
            val ispInfo = engine.fetchPublicIspInfo(forceRefresh)
            if (config != null) {
                currentConfig = config
                if (config.servers.isNotEmpty()) activeServers = config.servers
            }
            if (ispInfo != null) {
                publicIspInfo = ispInfo
                reachablePublicPingHost = engine.resolveReachablePublicPingHost(ispInfo.publicIp)
            }
            runOnUiThread {
                applyLocalization()
                if (ispInfo != null) {
                    // Fall back to the raw public IP when no reachable ping host was resolved
                    val pingHost = if (reachablePublicPingHost.isBlank()) ispInfo.publicIp else reachablePublicPingHost
                    pingRows["public_ip"]?.let { row ->
                        row.host = pingHost
                        row.hostView.text = pingHost
                    }
                    tvPathIspIp.text = pingHost
                }
            }
        }
    }

    // ── Quick device count ──
    private fun autoQuickScanDeviceCount() {
        // Skips the scan when the snapshot is not on Wi-Fi, leaving lastDeviceCount unchanged. The
        // stored count is appended to the router path label by the live loop, for example " • 7
        // dev" in English.
        workerExecutor.execute {
            val wifi = engine.collectWifiSnapshot()
            if (!wifi.isWifiConnected) return@execute
            val devices = advancedTools.scanConnectedDevices(wifi.gatewayIp)
            lastDeviceCount = devices.size
        }
    }

    /**
     * Collects and renders one snapshot on the calling thread, which is the UI thread at every
     * call site, without waiting for the live loop.
     */
    private fun refreshSnapshotOnce() {
        val wifi = engine.collectWifiSnapshot()
        val device = engine.collectDeviceHealth()
        renderWifiAndDevice(wifi, device)
    }

    // ── Live telemetry refresh ────────────────────────────────────────────────

    /**
     * Applies one WiFi + device snapshot pair to every live telemetry view.
     */
    private fun renderWifiAndDevice(wifi: WifiSnapshot, device: DeviceHealth) {
        // Must run on the UI thread; the live loop and the full check post it there. Sparkline
        // samples are added only while connected, one per call. Each call therefore adds one
        // signal point and one throughput point to both the Wi-Fi tab graphs and the home graphs.
        tvTopSsid.text = if (wifi.isWifiConnected) wifi.ssid
            else t("Wi-Fi সংযুক্ত নয়", "Wi-Fi Disconnected")

        // Show battery warning when OS battery saver is active or level is low.
        tvBatteryWarning.visibility =
            if (device.isBatterySaver || device.batteryPct <= 15) View.VISIBLE else View.GONE

        // ── Network path card ──────────────────────────────────────────────
        tvPathRouterIp.text = if (wifi.gatewayIp.isNotBlank()) wifi.gatewayIp else "—"
        tvPathPhoneIp.text  = wifi.localIp.ifBlank { "—" }
        tvPathPhone.text    = if (wifi.isWifiConnected) "${wifi.rssiDbm} dBm"
            else t("অফলাইন", "Offline")

        // ── Metric cards ───────────────────────────────────────────────────
        tvMetricSignal.text = if (wifi.isWifiConnected) "${wifi.rssiDbm} dBm" else "N/A"
        // Colour-code signal quality: green ≥ -67 dBm, amber -68…-75, red < -75.
        val (sigColor, sigQuality) = when {
            // Branches are checked top-down, so the first matching bound wins. For example, -50
            // dBm is excellent, -60 good, -70 fair and -80 weak. A disconnected snapshot is
            // offline whatever its RSSI.
            !wifi.isWifiConnected -> "#DC2626" to t("বিচ্ছিন্ন", "offline")
            wifi.rssiDbm >= -55   -> "#16A34A" to t("চমৎকার",  "excellent")
            wifi.rssiDbm >= -67   -> "#16A34A" to t("ভালো",     "good")
            wifi.rssiDbm >= -75   -> "#D97706" to t("মাঝারি",   "fair")
            else                  -> "#DC2626" to t("দুর্বল",   "weak")
        }
        tvMetricSignal.setTextColor(Color.parseColor(sigColor))
        tvMetricSignalSub.text = sigQuality

        val bandLabel = when {
            // Frequencies from 5000 MHz up are labeled 5 GHz, and any other positive frequency 2.4
            // GHz. For example, 2437 gives 2.4 GHz and 5180 gives 5 GHz. Zero or a negative value
            // gives a dash.
            wifi.frequencyMhz >= 5000 -> "5 GHz"
            wifi.frequencyMhz > 0     -> "2.4 GHz"
            else                      -> "—"
        }
        tvMetricLink.text = if (wifi.isWifiConnected) "${wifi.linkSpeedMbps} Mbps" else "N/A"
        tvMetricLinkSub.text = if (wifi.isWifiConnected)
            "$bandLabel · ${wifi.wifiStandardLabel}" else "—"

        // Bluetooth state shown as supplemental info in the channel metric.
        val btLabel = if (device.isBluetoothOn) "BT ON" else "BT OFF"
        tvMetricChannel.text = if (wifi.isWifiConnected) "Ch ${wifi.channel} · $btLabel" else "N/A"
        tvMetricChannelSub.text = if (wifi.isWifiConnected) {
            // A count of 0 shows the clear-channel text; any positive count is shown as that
            // number of overlapping networks.
            if (wifi.nearbyOnSameChannel > 0)
                t("${wifi.nearbyOnSameChannel}টি আশেপাশে", "${wifi.nearbyOnSameChannel} overlapping")
            else
                t("চ্যানেল ফাঁকা", "clear channel")
        } else "—"

        // RAM gauge on metric card — red if RAM heavily pressured or device is hot.
        tvMetricPhone.text = "${device.ramUsedPct}% RAM"
        // Turns red at 90% RAM used or more, or whenever the thermal label is exactly Hot,
        // whatever the RAM figure.
        val ramColor = when {
            device.ramUsedPct >= 90 -> Color.parseColor("#DC2626")
            device.thermalStatusLabel == "Hot" -> Color.parseColor("#DC2626")
            else -> ContextCompat.getColor(this, R.color.diag_text_primary)
        }
        tvMetricPhone.setTextColor(ramColor)
        tvMetricPhoneSub.text = "${device.freeRamMb} MB ${t("খালি", "free")}"

        // ── WiFi radar view ────────────────────────────────────────────────
        val distanceMeters = advancedTools.estimateDistanceMeters(wifi.rssiDbm, wifi.frequencyMhz)
        wifiRadarView.updateState(
            distanceMeters,
            wifi.isWifiConnected,
            wifi.rssiDbm,
            t("রাউটার", "Router"),
            Build.MODEL.take(10)
        )
        if (wifi.isWifiConnected) {
            tvWifiDistance.text = if (distanceMeters > 0)
                t("রাউটার থেকে দূরত্ব: প্রায় $distanceMeters মিটার", "Distance from router: ~$distanceMeters m") else "--"
            // The same text goes to the Wi-Fi tab and the home card; a blank BSSID shows as a
            // dash.
            val detailStr =
                "SSID: ${wifi.ssid}\nStandard: ${wifi.wifiStandardLabel}  •  Band: ${bandLabel}  •  Channel: ${wifi.channel}\n" +
                "Signal: ${wifi.rssiDbm} dBm ($sigQuality)  •  Link Speed: ${wifi.linkSpeedMbps} Mbps\n" +
                "BSSID: ${wifi.bssid.ifBlank { "—" }}"
            tvWifiDetails.text = detailStr
            tvHomeWifiDetails.text = detailStr

            // Sparkline history.
            tvGraphSignalVal.text = "${wifi.rssiDbm} dBm"
            graphWifiSignal.addSample(wifi.rssiDbm.toDouble())
            tvHomeGraphSignalVal.text = "${wifi.rssiDbm} dBm"
            graphHomeWifiSignal.addSample(wifi.rssiDbm.toDouble())

            tvGraphThroughputVal.text = "${wifi.linkSpeedMbps} Mbps"
            graphWifiThroughput.addSample(wifi.linkSpeedMbps.toDouble())
            tvHomeGraphThroughputVal.text = "${wifi.linkSpeedMbps} Mbps"
            graphHomeWifiThroughput.addSample(wifi.linkSpeedMbps.toDouble())
        } else {
            // While disconnected, the graphs and their value labels keep their last readings,
            // because no samples or values are written on this branch.
            tvWifiDistance.text = t("Wi-Fi সংযুক্ত নয়", "Wi-Fi Disconnected")
            val disStr = t("কোনো Wi-Fi সংযুক্ত নেই", "Not connected to Wi-Fi")
            tvWifiDetails.text = disStr
            tvHomeWifiDetails.text = disStr
        }

        // ── Network Details Card (ISP, Public IP, DNS) ──────────────────────
        val publicIPStr = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "—" }
        val localIPStr = wifi.localIp.ifBlank { "—" }
        val gatewayIPStr = wifi.gatewayIp.ifBlank { "—" }
        val dnsServerStr = wifi.dnsIp.ifBlank { "—" }

        val netDetailsStr =
            "Local IP   : $localIPStr\n" +
            "Gateway IP : $gatewayIPStr\n" +
            "DNS Server : $dnsServerStr\n" +
            "Public IP  : $publicIPStr (${publicIspInfo?.ispName ?: "ISP"})"
        tvNetDetailsBody.text = netDetailsStr
    }

    /**
     * Schedules the first tick at once and each later one 1 s after the previous tick ends, so
     * ticks are at least a second apart and further apart when pings are slow. Each tick gathers
     * Wi-Fi and device data and refreshes the row hosts. It then pings every active row plus a DNS
     * server in parallel on pingPool, times a name lookup, and posts all view updates in one
     * runOnUiThread block.
     */
    private fun startLivePingLoop() {
        livePingFuture?.cancel(true)

        livePingFuture = livePingExecutor.scheduleWithFixedDelay({
            if (isFullCheckRunning.get()) return@scheduleWithFixedDelay

            // ── Collect wifi + device on background thread ─────────────────
            val wifi: WifiSnapshot
            val device: DeviceHealth
            // Snapshots are taken off the UI thread here, unlike refreshSnapshotOnce, so a slow
            // collection delays only this loop.
            try {
                wifi = engine.collectWifiSnapshot()
                device = engine.collectDeviceHealth()

                // ── Update fixed row hosts before firing pings ───────────────────
                // Gateway row: always the device's own WiFi gateway.
                val gatewayRow = pingRows["gateway"]
                if (gatewayRow != null) {
                    // A blank gateway leaves the row host blank. The filter below then drops the
                    // gateway row, and the router readouts show a dash and Timeout for that tick.
                    gatewayRow.host = wifi.gatewayIp
                }
                // Public IP row: the reachable public host if known, else the ISP's public IP.
                val publicInternetHost = reachablePublicPingHost.ifBlank { publicIspInfo?.publicIp ?: "" }
                // With no host known yet, the row keeps its current host.
                val publicRow = pingRows["public_ip"]
                if (publicRow != null && publicInternetHost.isNotBlank()) {
                    publicRow.host = publicInternetHost
                }

                // ── Build ping host list from active rows ───────────────────────
                // Only visible rows with a real host are pinged.
                val pingRowsList = pingRows.values.filter {
                    // Left out are the hidden custom row before a host is added, and rows whose
                    // host is blank or the dash, such as public_ip before a host is known. These
                    // rows get no result, and their views keep their last values.
                    it.container.visibility == View.VISIBLE && it.host.isNotBlank() && it.host != "—"
                }

                // DNS server for the DNS row — use actual configured DNS, fallback to 1.1.1.1
                val dnsHost = wifi.dnsIp.takeIf { it.isNotBlank() } ?: "1.1.1.1"

                // ── Fire all pings in parallel (each row uses its own fallbackPort) ─
                val rowFutures = pingRowsList.associateWith {
                    // associateWith keys each future by its row holder, so results map back to the
                    // same rows. count = 1 sends one probe per row per tick.
                    pingPool.submit(java.util.concurrent.Callable {
                        engine.measurePing(it.host, it.title, count = 1, fallbackPort = it.fallbackPort)
                    })
                }
                // The DNS card pings the snapshot's DNS server, or the fixed fallback when it has
                // none, with 53 as fallback port.
                val dnsFuture = pingPool.submit(java.util.concurrent.Callable {
                    engine.measurePing(dnsHost, "DNS", count = 1, fallbackPort = 53)
                })

                val dnsHostname = "google.com"

                // Times a lookup of a fixed hostname. This is separate from the DNS server ping
                // above and feeds only the DNS card subtitle.
                val dnsResolveFuture = pingPool.submit(java.util.concurrent.Callable {
                    engine.measureDnsResolveMs(dnsHostname)
                })

                // ── Collect results ──────────────────────────────────────────────
                val rowResults = rowFutures.mapValues { (_, future) ->
                    try { future.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { PingStats("", "", -1.0, -1.0, -1.0, 0.0, 100.0, false) }
                }
                // Each get waits at most 2 s. The tasks run concurrently, so later futures have
                // been running during earlier waits, and a tick usually waits about as long as its
                // slowest ping. A failed or timed-out ping is replaced by a PingStats built from
                // fixed values with -1.0 timings.
                val dnsResult = try { dnsFuture.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { PingStats(dnsHost, "DNS", -1.0, -1.0, -1.0, 0.0, 100.0, false) }
                // Null when the gateway row was filtered out this tick, because rowResults holds
                // only the rows that were pinged.
                val routerPing = pingRows["gateway"]?.let { rowResults[it] }

                val publicPing = pingRows["public_ip"]?.let { rowResults[it] }

                // A resolve that fails or takes over 2 s is stored as -1.0, which the check
                // lastDnsResolveMs >= 0 shows as failed; a cached resolve may round to 0.0 ms.
                val dnsResolve: Double = try { dnsResolveFuture.get(2, TimeUnit.SECONDS) }
                    catch (_: Exception) { -1.0 }
                // Kept in a field because the UI block below reads it after this task posts.
                lastDnsResolveMs = dnsResolve

                // ── Update UI ────────────────────────────────────────────────────
                runOnUiThread {
                    // Update wifi detail card values
                    renderWifiAndDevice(wifi, device)

                    // Update diagnostic header cards
                    val deviceSuffix = lastDeviceCount?.let { " • $it ${t("টি", "dev")}" } ?: ""
                    // For example, a 4.2 ms reply with 7 devices counted gives 4.2 ms • 7 dev in
                    // English. With no gateway result the time part is a dash, and the suffix is
                    // empty until a device count exists.
                    tvPathRouter.text = "${routerPing?.let { fmtMs(it) } ?: "—"}$deviceSuffix"
                    tvPathIsp.text = publicPing?.let { fmtMs(it) } ?: "-- ms"

                    // Update home metric cards
                    tvMetricRouterPing.text = routerPing?.let { fmtMs(it) } ?: "Timeout"
                    tvMetricRouterPingSub.text = if (routerPing != null && routerPing.reachable) {
                        t("রাউটার সচল", "router reply")
                    } else {
                        t("সংযোগ নেই", "no reply")
                    }

                    // The latency graphs get the average only when the gateway answered, and 0.0
                    // when it did not, while the label shows Timeout. With no gateway result at
                    // all, neither graph gets a sample.
                    val gatewayLatency = if (routerPing != null && routerPing.reachable) routerPing.avgMs else 0.0
                    if (routerPing != null) {
                        // Update graph section: WiFi avg latency
                        val latStr = fmtMs(routerPing)
                        tvGraphLatencyVal.text = latStr
                        graphWifiLatency.addSample(gatewayLatency)
                        // Home dashboard latency mirrors WiFi avg in real-time
                        tvHomeGraphLatencyVal.text = latStr
                        graphHomeWifiLatency.addSample(gatewayLatency)
                    }

                    // DNS
                    tvMetricDns.text = fmtMs(dnsResult)
                    // Shows the stored lookup time, for example resolving (12.0ms), when it is 0
                    // or more. The -1.0 left by a failed lookup shows the failed text.
                    tvMetricDnsSub.text = if (lastDnsResolveMs >= 0) {
                        "${t("রিজল্ভিং", "resolving")} (${lastDnsResolveMs}ms)"
                    } else {
                        t("ডিএনএস ব্যর্থ", "failed")
                    }

                    // ── Update each ping row UI ───────────────────────────────────
                    rowResults.forEach { (holder, result) ->
                        holder.hostView.text = holder.host
                        // Rows are updated in pingRows insertion order. The host label is
                        // rewritten because this tick may have changed the gateway or public host.
                        updatePingRow(result, holder.dotView, holder.msView, holder.sparkView)
                    }
                }
            } catch (e: Exception) {
                // Catching here ends only this tick. An exception escaping a
                // scheduleWithFixedDelay task would cancel every later run of the loop.
                return@scheduleWithFixedDelay
            }

        }, 0L, 1000L, TimeUnit.MILLISECONDS)
    }

    /**
     * Colors by reachability first, then by average: unreachable is red, above 80 ms amber, 80 ms
     * or less green. So 80.0 stays green and 80.1 turns amber. The sparkline gets whatever avgMs
     * the result holds, reachable or not.
     */
    private fun updatePingRow(p: PingStats, dotView: View, msView: TextView, spark: SparklineView) {
        msView.text = fmtMs(p)
        val color = Color.parseColor(if (!p.reachable) "#DC2626" else if (p.avgMs > 80) "#D97706" else "#16A34A")
        msView.setTextColor(color)
        dotView.setBackgroundColor(color)
        spark.addSample(p.avgMs)
    }

    /**
     * Runs the full network check on the worker thread in four steps, reporting progress
     * on the UI, then builds the verdict and report. Only one run is active at a time.
     */
    private fun startFullCheck() {
        // compareAndSet turns a second tap into a no-op while a check is queued or running, even
        // before the worker has picked it up.
        if (!isFullCheckRunning.compareAndSet(false, true)) return

        btnRunFullCheck.visibility = View.GONE
        layoutCheckProgress.visibility = View.VISIBLE
        layoutVerdict.visibility = View.GONE
        progressFullCheck.setProgressCompat(10, true)
        tvCheckStep.text = t(
            "1/4: Wi-Fi ও ডিভাইস অবস্থা দেখা হচ্ছে...",
            "1/4: Checking Wi-Fi & device health...",
        )

        workerExecutor.execute {
            try {
                val wifi = engine.collectWifiSnapshot()
                val device = engine.collectDeviceHealth()

                // ISP info is fetched here only if no lookup has produced any yet. The result is
                // stored even when it is null.
                if (publicIspInfo == null) {
                    val info = engine.fetchPublicIspInfo(forceRefresh = true)
                    publicIspInfo = info
                    if (info != null) {
                        reachablePublicPingHost = engine.resolveReachablePublicPingHost(info.publicIp)
                    }
                }

                runOnUiThread {
                    renderWifiAndDevice(wifi, device)
                    progressFullCheck.setProgressCompat(30, true)
                    tvCheckStep.text = t(
                        "2/4: রাউটার, পাবলিক IP, DNS ও CDN পিং মাপা হচ্ছে...",
                        "2/4: Measuring router, Public IP, DNS & CDN ping...",
                    )
                }

                val gateway = wifi.gatewayIp
                // The measurements in this step run one after another on the worker thread with 5,
                // 4, 4, 5 and 3 probes, plus 3 for the public IP, so their times add up.
                val gatewayPing = engine.measurePing(gateway, "Gateway", count = 5, fallbackPort = 80)

                val dnsTarget = wifi.dnsIp.ifBlank { "1.1.1.1" }
                val dnsPing = engine.measurePing(dnsTarget, "ISP DNS", count = 4, fallbackPort = 53)

                // Uses the first server whose type is bdix if the config supplied one. The
                // built-in list has none, so the fixed host is pinged in that case.
                val bdixServer = activeServers.find { it.type == "bdix" }
                val bdixPing = engine.measurePing(
                    bdixServer?.pingHost ?: "bdix.net",
                    "BDIX",
                    count = 4,
                    fallbackPort = 80,
                )
                val googlePing = engine.measurePing("8.8.8.8", "Google", count = 5, fallbackPort = 53)
                val ytPing = engine.measurePing("youtube.com", "YouTube", count = 3, fallbackPort = 443)

                val pingHost = reachablePublicPingHost
                    .ifBlank { publicIspInfo?.publicIp.orEmpty() }
                // Runs only when a host is known. The result is used only by the CDN-latency check
                // below and is not stored in the report.
                val publicIpPing = if (pingHost.isNotBlank()) {
                    engine.measurePing(
                        pingHost,
                        "Public IP",
                        count = 3,
                        fallbackPort = 80,
                    )
                } else {
                    null
                }

                runOnUiThread {
                    progressFullCheck.setProgressCompat(55, true)
                    tvCheckStep.text = t(
                        "3/4: Wi-Fi রাউটার ও ইন্টারনেট স্পিড যাচাই চলছে...",
                        "3/4: Checking Wi-Fi router & internet speed...",
                    )
                }

                // The router speed estimate takes the gateway ping measured in step 2.
                val wifiRouterSpeed = engine.measureWifiRouterSpeed(wifi, gatewayPing)
                // Speed test against the first active server: the config's first server, or the
                // built-in isp entry when no config servers were loaded.
                val server = activeServers.first()
                val speed = engine.runSpeedTest(
                    server,
                    SpeedPhaseListener(this),
                    SpeedSampleSink,
                )

                runOnUiThread {
                    progressFullCheck.setProgressCompat(90, true)
                    tvCheckStep.text = t(
                        "4/4: স্মার্ট বিশ্লেষণ তৈরি হচ্ছে...",
                        "4/4: Running smart analysis...",
                    )
                }

                // packageSpeedMbps is null when the config is missing or has no client.
                val verdict = engine.evaluateVerdict(
                    wifi = wifi,
                    device = device,
                    gatewayPing = gatewayPing,
                    ispDnsPing = dnsPing,
                    googlePing = googlePing,
                    speed = speed,
                    packageSpeedMbps = currentConfig?.client?.packageSpeedMbps,
                    wifiRouterSpeed = wifiRouterSpeed,
                )

                // Fast local hops with a slow CDN point at congested international routing.
                val updatedIssues = verdict.issues.toMutableList()
                // For example, a gateway at 6 ms, public IP at 18 ms and YouTube at 150 ms add the
                // warning. A public IP at 30 ms, an unreachable gateway, or no public IP ping
                // skips it.
                if (gatewayPing.reachable && gatewayPing.avgMs < 15.0 &&
                    publicIpPing != null && publicIpPing.reachable &&
                    publicIpPing.avgMs < 25.0 && ytPing.avgMs > 120.0
                ) {
                    updatedIssues.add(
                        DiagnosticIssue(
                            tag = "ISP",
                            severity = "warn",
                            title = t(
                                "আন্তর্জাতিক/CDN (YouTube) ল্যাটেন্সি বেশি (${ytPing.avgMs} ms)",
                                "High international/CDN (YouTube) latency (${ytPing.avgMs} ms)",
                            ),
                            fixTip = t(
                                "পাবলিক IP ঠিক আছে, আপস্ট্রিম আন্তর্জাতিক রুটে চাপ আছে।",
                                "Local ISP hop is healthy; upstream international routing is congested.",
                            ),
                        ),
                    )
                }
                // copy keeps every other verdict field and swaps in the extended issue list.
                val finalVerdict = verdict.copy(issues = updatedIssues)

                // Locale.US keeps the timestamp pattern and digits independent of the device
                // locale.
                val report = FullDiagnosticReport(
                    testedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(Date()),
                    config = currentConfig,
                    wifi = wifi,
                    device = device,
                    gatewayPing = gatewayPing,
                    ispDnsPing = dnsPing,
                    bdixPing = bdixPing,
                    googlePing = googlePing,
                    speedTest = speed,
                    wifiRouterSpeed = wifiRouterSpeed,
                    verdict = finalVerdict,
                )

                // Set on the worker thread before the verdict is posted, so the report actions
                // find it as soon as the panel appears.
                lastReport = report

                runOnUiThread {
                    progressFullCheck.setProgressCompat(100, true)
                    layoutCheckProgress.visibility = View.GONE
                    btnRunFullCheck.visibility = View.VISIBLE
                    renderVerdict(finalVerdict, report)
                }
            } finally {
                // Runs whether the steps finish or throw. Clearing the flag lets the live loop and
                // the run button work again, and the progress block is hidden here too, repeating
                // the hide from the success path.
                isFullCheckRunning.set(false)
                runOnUiThread {
                    layoutCheckProgress.visibility = View.GONE
                    btnRunFullCheck.visibility = View.VISIBLE
                }
            }
        }
    }

    /*
     * This section of the DiagnosticsActivity class covers
     * drawing the verdict panel, the connected-device scan on the local network,
     * and the nearby Wi-Fi channel scan, along with the views they update.
     */

    private fun renderVerdict(verdict: DiagnosticVerdict, report: FullDiagnosticReport?) {
        // Tag color: AT HOME is amber, ISP red, anything else green. A null report hides the speed
        // comparison block. Issues are rebuilt from scratch as one text view each: a bullet line
        // with the tag and title, then the fix tip on an indented line.
        layoutVerdict.visibility = View.VISIBLE
        tvVerdictTag.text = verdict.tag
        tvVerdictTag.setBackgroundColor(
            Color.parseColor(
                when (verdict.tag) {
                    "AT HOME" -> "#D97706"
                    "ISP" -> "#DC2626"
                    else -> "#16A34A"
                }
            )
        )
        tvVerdictTitle.text = verdict.title
        tvVerdictDesc.text = verdict.explanation

        // Render comparison grids
        if (report != null) {
            layoutSpeedComparison.visibility = View.VISIBLE
            val rs = report.wifiRouterSpeed
            // Wi-Fi speed is shown only when an estimate exists and the report's snapshot was on
            // Wi-Fi; otherwise the disconnected text is shown.
            if (rs != null && report.wifi.isWifiConnected) {
                tvVerdictWifiSpeed.text = "~" + rs.estimatedRealMbps + " Mbps"
                tvVerdictWifiSpeedSub.text = rs.bandLabel + " • Link " + rs.phyLinkMbps + " Mbps • " + rs.avgLatencyMs + " ms"
            } else {
                tvVerdictWifiSpeed.text = t("বিচ্ছিন্ন", "Disconnected")
                tvVerdictWifiSpeedSub.text = t("Wi-Fi সংযুক্ত নয়", "Not on Wi-Fi")
            }

            val st = report.speedTest
            if (st != null) {
                tvVerdictNetSpeed.text = "↓ " + st.downloadMbps + " Mbps"
                tvVerdictNetSpeedSub.text = "↑ " + st.uploadMbps + " Mbps • Ping " + st.pingMs + " ms"
            } else {
                tvVerdictNetSpeed.text = "—"
                tvVerdictNetSpeedSub.text = ""
            }
        } else {
            layoutSpeedComparison.visibility = View.GONE
        }

        layoutIssuesList.removeAllViews()
        val colorSecondary = ContextCompat.getColor(this, R.color.diag_text_secondary)
        for (i in verdict.issues) {
            val tv = TextView(this)
            tv.text = "• [" + i.tag + "] " + i.title + "\n   " + t("সমাধান", "Fix") + ": " + i.fixTip
            tv.textSize = 12f
            tv.setTextColor(colorSecondary)
            tv.setPadding(0, 6, 0, 6)
            layoutIssuesList.addView(tv)
        }
    }

    /**
     * Old device rows are cleared before scanning. The button stays disabled until the result is
     * posted, and the router entry is drawn in the accent color.
     */
    private fun runLanScan() {
        btnScanLan.isEnabled = false
        tvLanScanStatus.text = t("সাবনেট স্ক্যান করা হচ্ছে (2–3 সেকেন্ড)...", "Scanning subnet (2-3s)...")
        layoutLanDevices.removeAllViews()

        workerExecutor.execute {
            val wifi: WifiSnapshot = engine.collectWifiSnapshot()
            val devices: List<LanDevice> = advancedTools.scanConnectedDevices(wifi.gatewayIp)
            
            // Also updates the count that the live loop appends to the router path label.
            lastDeviceCount = devices.size

            runOnUiThread {
                btnScanLan.isEnabled = true
                tvLanCountTitle.text = t("সংযুক্ত ডিভাইস (" + devices.size + "টি)", "Connected devices (" + devices.size + ")")
                
                if (devices.isEmpty()) {
                    tvLanScanStatus.text = t("কোনো ডিভাইস পাওয়া যায়নি।", "No devices found.")
                } else {
                    tvLanScanStatus.text = t("মোট " + devices.size + "টি সক্রিয় ডিভাইস পাওয়া গেছে:", "Found " + devices.size + " active devices:")
                    val ctx = this@DiagnosticsActivity
                    val colorPrimary = ContextCompat.getColor(ctx, R.color.diag_text_primary)
                    val colorAccent = ContextCompat.getColor(ctx, R.color.diag_accent)

                    for (d in devices) {
                        val tv = TextView(ctx)
                        tv.text = "• " + d.ip + "  —  " + d.hostname + " (" + d.rttMs + " ms)"
                        tv.textSize = 12f
                        tv.setTextColor(if (d.isRouter) colorAccent else colorPrimary)
                        tv.setPadding(0, 6, 0, 6)
                        layoutLanDevices.addView(tv)
                    }
                }
            }
        }
    }

    /**
     * On the worker thread it analyses nearby channels against the current frequency and BSSID and
     * caches the result for band switching. It then renders that result with the snapshot and
     * device health taken in the same task.
     */
    private fun runNearbyScan() {
        btnScanNearby.isEnabled = false
        tvChannelAdvice.text = t("আশেপাশের Wi-Fi ও চ্যানেল স্ক্যান করা হচ্ছে...", "Scanning nearby Wi-Fi & channels...")
        layoutNearbyList.removeAllViews()

        workerExecutor.execute {
            val wifi = engine.collectWifiSnapshot()
            val dh = engine.collectDeviceHealth()
            val result = advancedTools.analyzeNearbyChannels(wifi.frequencyMhz, wifi.bssid)
            
            lastNearbyResult = result

            runOnUiThread {
                btnScanNearby.isEnabled = true
                renderNearbyResult(result, wifi, dh)
            }
        }
    }

    /**
     * Called after a scan and on each band change. The band counts and the channel advice use
     * every scanned AP, while the map and the list use only the selected band. When
     * permissionRequired is set, it stops after the map and the connected-router line, leaving the
     * list empty.
     */
    private fun renderNearbyResult(res: ChannelHealthResult, wifi: WifiSnapshot, device: DeviceHealth) {
        // Show conflict warning banner if on 2.4GHz and Bluetooth is ON
        val is24Ghz = wifi.frequencyMhz in 2400..2500
        // Only show Bluetooth warning if actually connected to 2.4GHz Wi-Fi and Bluetooth is ON
        tvBluetoothAlert.visibility = if (wifi.isWifiConnected && is24Ghz && device.isBluetoothOn) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Set tab counts
        val totalAps = res.nearbyAps.size
        // Bands are matched by exact label, so an AP with any other band text is counted only
        // under All.
        val count24 = res.nearbyAps.count { it.band == "2.4 GHz" }
        val count5 = res.nearbyAps.count { it.band == "5 GHz" }

        btnBandAll.text = "All ($totalAps)"
        btnBand24.text = "2.4 GHz ($count24)"
        btnBand5.text = "5 GHz ($count5)"

        // Filter APs based on band selection
        val filteredAps = when (selectedBandFilter) {
            "2.4" -> res.nearbyAps.filter { it.band == "2.4 GHz" }
            "5" -> res.nearbyAps.filter { it.band == "5 GHz" }
            else -> res.nearbyAps
        }

        // Update Channel Map
        channelMapView.updateMap(
            res.currentChannel,
            wifi.ssid,
            Build.MODEL.take(10),
            filteredAps
        )

        // Connected Router Advice
        tvConnectedRouterBody.text = if (wifi.isWifiConnected) {
            "${wifi.ssid}   •   ${res.currentBand}   •   Ch ${res.currentChannel}   •   ${wifi.rssiDbm} dBm   [CONNECTED]"
        } else {
            t("কোনো Wi-Fi সংযুক্ত নেই", "Not connected to Wi-Fi")
        }

        // Clear dynamic list
        layoutNearbyList.removeAllViews()

        if (res.permissionRequired) {
            tvChannelAdvice.text =
                t("আশেপাশের Wi-Fi দেখতে উপরের লোকেশন পারমিশন বাটনে ট্যাপ করুন।",
                   "Tap the location permission button above to scan nearby Wi-Fi.")
            return
        }

        // Advice based on channel loads and on APs within 2 channels of the current one
        val load1 = res.channelLoads24[1] ?: 0
        // Channels missing from the load map count as 0 in the advice text.
        val load6 = res.channelLoads24[6] ?: 0
        val load11 = res.channelLoads24[11] ?: 0
        
        // For example, when connected on channel 6, APs on channels 4 to 8 of the same band count
        // as overlapping, and one on 9 does not. An AP on channel 6 of another band never counts.
        val connectedOverlapCount = res.nearbyAps.count { ap ->
            ap.band == res.currentBand && kotlin.math.abs(ap.channel - res.currentChannel) <= 2
        }

        tvChannelAdvice.text = if (connectedOverlapCount > 0) {
            t("আপনার চ্যানেল (Ch ${res.currentChannel})-এ ${connectedOverlapCount}টি রাউটার কনফ্লিক্ট করছে! করণীয়: রাউটার সেটিংস থেকে 2.4 GHz চ্যানেল ${res.best24Channel}-এ পরিবর্তন করুন (ভিড়: Ch1=$load1, Ch6=$load6, Ch11=$load11)।",
              "$connectedOverlapCount router(s) are conflicting on Ch ${res.currentChannel}! Action: Switch 2.4 GHz channel to ${res.best24Channel} in router settings (Load: Ch1=$load1, Ch6=$load6, Ch11=$load11).")
        } else {
            t("আপনার চ্যানেল (Ch ${res.currentChannel}) সম্পূর্ণ ফাঁকা ও নিরাপদ (কোনো কনফ্লিক্ট নেই)। সেরা 2.4 GHz চ্যানেল: ${res.best24Channel}।",
              "Your channel (Ch ${res.currentChannel}) is clear with zero conflicts. Best 2.4 GHz channel: ${res.best24Channel}.")
        }

        val colorText = ContextCompat.getColor(this, R.color.diag_text_primary)
        val colorMuted = ContextCompat.getColor(this, R.color.diag_text_muted)
        val colorSecondary = ContextCompat.getColor(this, R.color.diag_text_secondary)

        // The empty message depends on the selected band, so it can appear even when other bands
        // have APs.
        if (filteredAps.isEmpty()) {
            val empty = TextView(this).apply {
                text = t("এই ব্যান্ডে আশেপাশে কোনো Wi-Fi পাওয়া যায়নি।", "No nearby Wi-Fi networks in this band.")
                textSize = 12f
                setTextColor(colorMuted)
            }
            layoutNearbyList.addView(empty)
            return
        }

        // At most 18 rows are drawn, in the order the result lists them, although the band buttons
        // count every AP.
        filteredAps.take(18).forEach { ap ->
            val isOverlapping = ap.band == res.currentBand && kotlin.math.abs(ap.channel - res.currentChannel) <= 2

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_input_rounded)
                setPadding(24, 18, 24, 18)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 14 }
            }

            val line1 = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val tvSsid = TextView(this).apply {
                text = ap.ssid
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(colorText)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            val tvConflict = TextView(this).apply {
                text = if (isOverlapping) t("কনফ্লিক্ট", "CONFLICT") else t("নিরাপদ", "CLEAR")
                textSize = 10f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                setBackgroundColor(if (isOverlapping) Color.parseColor("#EF4444") else Color.parseColor("#16A34A"))
                setPadding(14, 4, 14, 4)
            }

            line1.addView(tvSsid)
            line1.addView(tvConflict)

            val tvMeta = TextView(this).apply {
                text = "${ap.band}  •  Ch ${ap.channel}  •  ${ap.rssiDbm} dBm"
                textSize = 11f
                setTextColor(colorSecondary)
                setPadding(0, 6, 0, 0)
            }

            row.addView(line1)
            row.addView(tvMeta)

            // Only overlapping APs get an advice line, and it always names best24Channel, whatever
            // band the AP is on.
            if (isOverlapping) {
                val tvAdvice = TextView(this).apply {
                    text = t("করণীয়: চ্যানেল ${res.currentChannel} বাদ দিয়ে চ্যানেল ${res.best24Channel}-এ যান অথবা 5 GHz ব্যবহার করুন।",
                             "Action: Move off Ch ${res.currentChannel} to Ch ${res.best24Channel}, or switch to 5 GHz.")
                    textSize = 11f
                    setTextColor(Color.parseColor("#D97706")) // Accent amber color
                    setPadding(0, 4, 0, 0)
                }
                row.addView(tvAdvice)
            }

            layoutNearbyList.addView(row)
        }
    }

    /**
     * Runs a traceroute to the entered host (8.8.8.8 if blank) and lists the hops.
     */
    private fun runTracerouteUi() {
        // The entered host is trimmed; a blank or null entry uses the default target, which also
        // goes into the status text.
        val host = etTraceHost.text?.toString()?.trim()?.ifBlank { "8.8.8.8" } ?: "8.8.8.8"
        btnRunTrace.isEnabled = false
        tvTraceOutput.text = t("${host} পর্যন্ত রুট ট্রেস চলছে...", "Tracing route to ${host}...")
        layoutTraceHops.removeAllViews()

        workerExecutor.execute {
            val hops = advancedTools.runTraceroute(host)
            runOnUiThread {
                btnRunTrace.isEnabled = true
                // An empty hop list is reported as a failed trace. The button is re-enabled either
                // way.
                if (hops.isEmpty()) {
                    tvTraceOutput.text = t("Traceroute ব্যর্থ হয়েছে।", "Traceroute failed.")
                } else {
                    tvTraceOutput.text = t("মোট ${hops.size}টি হপ পাওয়া গেছে:", "Traced ${hops.size} hops to $host:")
                    hops.forEach { hop ->
                        val hopRow = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setBackgroundResource(R.drawable.bg_input_rounded)
                            setPadding(20, 14, 20, 14)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).also { it.bottomMargin = 10 }
                        }
                        val badge = TextView(this).apply {
                            text = "#${hop.hop}"
                            textSize = 11f
                            setTypeface(null, Typeface.BOLD)
                            setTextColor(Color.WHITE)
                            // Hops that reached the target get a green badge and a check mark
                            // after the IP; the others get a blue badge. The RTT text turns red
                            // when the hop IP is an asterisk.
                            setBackgroundColor(if (hop.reachedTarget) 0xFF16A34A.toInt() else 0xFF0EA5E9.toInt())
                            setPadding(12, 4, 12, 4)
                        }
                        val ipText = TextView(this).apply {
                            text = if (hop.reachedTarget) "${hop.ip}  ✓" else hop.ip
                            textSize = 12f
                            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
                            setTextColor(ContextCompat.getColor(this@DiagnosticsActivity, R.color.diag_text_primary))
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).also {
                                it.marginStart = 18
                            }
                        }
                        val rttText = TextView(this).apply {
                            text = hop.rttMs
                            textSize = 12f
                            setTypeface(null, Typeface.BOLD)
                            setTextColor(if (hop.ip == "*") 0xFFDC2626.toInt() else 0xFF16A34A.toInt())
                        }
                        hopRow.addView(badge)
                        hopRow.addView(ipText)
                        hopRow.addView(rttText)
                        layoutTraceHops.addView(hopRow)
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog for an optional customer note, then submits the last
     * diagnostic report as a support ticket.
     */
    private fun promptAndSendTicket() {
        // The report is captured when the dialog opens, so a full check that finishes meanwhile
        // does not change what is sent.
        val report = lastReport
        if (report == null) {
            Toast.makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), Toast.LENGTH_SHORT).show()
            return
        }

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_send_ticket, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        val tvDialogSubtitle = dialogView.findViewById<TextView>(R.id.tvDialogSubtitle)
        val tvDialogSummaryBadge = dialogView.findViewById<TextView>(R.id.tvDialogSummaryBadge)
        val tvDialogNoteLabel = dialogView.findViewById<TextView>(R.id.tvDialogNoteLabel)
        val etDialogNote = dialogView.findViewById<EditText>(R.id.etDialogNote)
        val btnDialogCancel = dialogView.findViewById<MaterialButton>(R.id.btnDialogCancel)
        val btnDialogSend = dialogView.findViewById<MaterialButton>(R.id.btnDialogSend)

        tvDialogTitle.text = t("ISP সাপোর্টে রিপোর্ট পাঠান", "Send Report to ISP Support")
        tvDialogSubtitle.text = t(
            "আপনার ডায়াগনস্টিক রিপোর্ট, পিং ও সিগন্যাল তথ্য সরাসরি সাপোর্ট টিকিট হিসেবে পাঠানো হবে।",
            "Your diagnostic report, ping, and signal metrics will be submitted as a support ticket."
        )
        tvDialogSummaryBadge.text = "Tag: ${report.verdict.tag}  •  Gateway: ${fmtMs(report.gatewayPing)}  •  Signal: ${report.wifi.rssiDbm} dBm"
        tvDialogNoteLabel.text = t("গ্রাহকের নোট (ঐচ্ছিক)", "Customer Note (Optional)")
        etDialogNote.hint = t("সমস্যাটি বিস্তারিত লিখুন (যেমন: রাতে স্পিড কমে যায়)...", "Describe the issue (optional)...")
        btnDialogCancel.text = t("বাতিল", "Cancel")
        btnDialogSend.text = t("টিকিট পাঠান", "Send Ticket")

        btnDialogCancel.setOnClickListener {
            dialog.dismiss()
        }

        // The note is trimmed, and an empty note is sent as an empty string. The main Send to ISP
        // button is disabled and relabeled until submitDiagnosticTicket returns, and its message
        // is shown whatever the first value of its result is.
        btnDialogSend.setOnClickListener {
            val customerNote = etDialogNote.text?.toString()?.trim().orEmpty()
            dialog.dismiss()

            btnSendToIsp.isEnabled = false
            btnSendToIsp.text = t("পাঠানো হচ্ছে...", "Sending...")

            workerExecutor.execute {
                val (_, message) = engine.submitDiagnosticTicket(report, customerNote)
                runOnUiThread {
                    btnSendToIsp.isEnabled = true
                    btnSendToIsp.text = t("ISP-তে পাঠান", "Send to ISP")
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Builds a bottom sheet from the last report. The Public IP line reads the current
     * publicIspInfo, not the report, so it reflects the latest lookup rather than the one at test
     * time.
     */
    private fun showReportDrawer() {
        val report = lastReport ?: run {
            Toast
                .makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), Toast.LENGTH_SHORT)
                .show()
            return
        }
        val dialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_report_drawer, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tvDrawerTitle).text = t("ডায়াগনস্টিক রিপোর্ট", "Diagnostic Report")
        view.findViewById<TextView>(R.id.tvDrawerTime).text = report.testedAt

        val tag = view.findViewById<TextView>(R.id.tvDrawerTag)
        tag.text = report.verdict.tag
        tag.setBackgroundColor(
            when (report.verdict.tag) {
                "ISP" -> Color.parseColor("#DC2626")
                "AT HOME" -> Color.parseColor("#D97706")
                else -> Color.parseColor("#16A34A")
            }
        )
        view.findViewById<TextView>(R.id.tvDrawerVerdictTitle).text = report.verdict.title
        view.findViewById<TextView>(R.id.tvDrawerVerdictDesc).text = report.verdict.explanation

        view.findViewById<TextView>(R.id.lblDrawerSpeed).text = t("Wi-Fi রাউটার বনাম ইন্টারনেট স্পিড", "Wi-Fi Router vs Internet Speed")

        view.findViewById<TextView>(R.id.lblDrawerWifiSpeed).text = t("Wi-Fi রাউটার স্পিড", "Wi-Fi Router Speed")
        val wifiEstimate = report.wifiRouterSpeed
        if (wifiEstimate != null && report.wifi.isWifiConnected) {
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeed).text =
                "~${wifiEstimate.estimatedRealMbps} Mbps"
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeedSub).text =
                "${wifiEstimate.bandLabel} • Link ${wifiEstimate.phyLinkMbps} Mbps\n${wifiEstimate.signalQualityLabel} (${report.wifi.rssiDbm} dBm)"
        } else {
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeed).text = t("বিচ্ছিন্ন", "Disconnected")
            view.findViewById<TextView>(R.id.tvDrawerWifiSpeedSub).text = t("Wi-Fi সংযুক্ত নয়", "Not connected to Wi-Fi")
        }

        view.findViewById<TextView>(R.id.lblDrawerNetSpeed).text = t("ইন্টারনেট স্পিড", "Internet Speed")
        val st = report.speedTest
        if (st != null) {
            view.findViewById<TextView>(R.id.tvDrawerNetSpeed).text = "↓ ${st.downloadMbps} Mbps"
            view.findViewById<TextView>(R.id.tvDrawerNetSpeedSub).text = "↑ ${st.uploadMbps} Mbps • Ping ${st.pingMs} ms\n${st.serverName}"
        } else {
            view.findViewById<TextView>(R.id.tvDrawerNetSpeed).text = "—"
            view.findViewById<TextView>(R.id.tvDrawerNetSpeedSub).text = ""
        }

        view.findViewById<TextView>(R.id.lblDrawerDetails).text = t("নেটওয়ার্ক ও ল্যাটেন্সি তথ্য", "Network & Latency Details")
        // Package speed is truncated to a whole number, so 50.0 shows 50 Mbps and 49.9 shows 49
        // Mbps.
        val pkg = report.config?.client?.packageSpeedMbps?.let { "${it.toInt()} Mbps" } ?: "—"
        val publicIp = publicIspInfo?.publicIp ?: "—"
        val detailsText = buildString {
            append("SSID: ${report.wifi.ssid} (${report.wifi.frequencyMhz} MHz, Ch ${report.wifi.channel})\n")
            append("Gateway IP: ${report.wifi.gatewayIp}  •  Ping: ${fmtMs(report.gatewayPing)} (Loss ${report.gatewayPing.packetLossPct}%)\n")
            append("ISP DNS (${report.wifi.dnsIp}): ${fmtMs(report.ispDnsPing)}\n")
            append("BDIX: ${fmtMs(report.bdixPing)}  •  Google (8.8.8.8): ${fmtMs(report.googlePing)}\n")
            append("ISP Package: $pkg  •  Public IP: $publicIp")
        }
        view.findViewById<TextView>(R.id.tvDrawerDetailsBody).text = detailsText

        view.findViewById<TextView>(R.id.lblDrawerIssues).text = t("শনাক্তকৃত সমস্যা ও পরামর্শ", "Detected Findings")
        view.findViewById<TextView>(R.id.tvDrawerIssuesBody).text =
            if (report.verdict.issues.isEmpty()) {
                t("কোনো সমস্যা পাওয়া যায়নি। সংযোগ সুস্থ আছে।", "No issues detected. Connection looks healthy.")
            } else {
                report.verdict.issues.joinToString("\n\n") {
                    "• [${it.tag}] ${it.title}\n  ${t("সমাধান", "Fix")}: ${it.fixTip}"
                }
            }

        view.findViewById<MaterialButton>(R.id.btnDrawerSendIsp).text = t("ISP-তে পাঠান", "Send to ISP")
        view.findViewById<MaterialButton>(R.id.btnDrawerPdf).text = "PDF"
        view.findViewById<MaterialButton>(R.id.btnDrawerClose).text = t("বন্ধ করুন", "Close")

        // The sheet is dismissed before the ticket dialog or the share flow opens, so the two
        // never stack.
        view.findViewById<MaterialButton>(R.id.btnDrawerSendIsp).setOnClickListener {
            dialog.dismiss()
            promptAndSendTicket()
        }
        view.findViewById<MaterialButton>(R.id.btnDrawerPdf).setOnClickListener {
            dialog.dismiss()
            exportAndSharePdf()
        }
        view.findViewById<MaterialButton>(R.id.btnDrawerClose).setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Generates the PDF on the worker thread, then shares it through a content URI with read
     * permission granted to the receiving app.
     */
    private fun exportAndSharePdf() {
        val report = lastReport ?: run {
            Toast
                .makeText(this, t("প্রথমে ডায়াগনস্টিক সম্পন্ন করুন", "Run Diagnostics first"), Toast.LENGTH_SHORT)
                .show()
            return
        }
        workerExecutor.execute {
            val pdfFile = engine.generatePdfReport(report)
            runOnUiThread {
                if (pdfFile == null) {
                    Toast
                        .makeText(this, t("PDF তৈরি করা যায়নি", "Failed to generate PDF"), Toast.LENGTH_SHORT)
                        .show()
                    return@runOnUiThread
                }
                try {
                    // getUriForFile needs a FileProvider declared with this authority and a path
                    // that covers the file. If it or the chooser throws, the toast shows the file
                    // name instead.
                    val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", pdfFile)
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(intent, t("PDF রিপোর্ট শেয়ার করুন", "Share Diagnostic PDF")))
                } catch (e: Exception) {
                    Toast
                        .makeText(this, "PDF: ${pdfFile.name}", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Returns Timeout for unreachable results. Otherwise it returns the Double average unrounded
     * with ms, for example 12.5 ms or 3.0 ms.
     */
    private fun fmtMs(p: PingStats): String =
        if (p.reachable) "${p.avgMs} ms" else "Timeout"

    /**
     * Order matters because the full check's speed test uses the first entry. Both download URLs
     * request 8388608 bytes, which is 8 MiB.
     */
    private fun defaultFallbackServers(): List<SpeedServer> = listOf(
        SpeedServer(
            id = "isp",
            name = "Orbitnet ISP Server",
            type = "isp",
            pingHost = "orbitnet.example",
            downloadUrl = "https://orbitnet.example/portal/api/speedtest/download?bytes=8388608",
            uploadUrl = "https://orbitnet.example/portal/api/speedtest/upload"
        ),
        SpeedServer(
            id = "intl",
            name = "International (Cloudflare)",
            type = "international",
            pingHost = "1.1.1.1",
            downloadUrl = "https://speed.cloudflare.com/__down?bytes=8388608",
            uploadUrl = "https://speed.cloudflare.com/__up"
        )
    )

    /**
     * One per live ping row, stored in pingRows under its key. title is the fixed label passed to
     * measurePing, while titleView can show other text, as the custom row does. host is the only
     * field that changes after creation.
     */
    private data class PingRowHolder(
        val key: String,
        val title: String,
        var host: String,
        val fallbackPort: Int,
        val container: LinearLayout,
        val dotView: View,
        val titleView: TextView,
        val hostView: TextView,
        val sparkView: SparklineView,
        val msView: TextView
    )
}
