/*
 * Finds reward-video ads whose promoted app is not installed yet, asks the server which one to
 * activate, and measures how long an app stays in the foreground through the usage-stats service.
 * Candidates from collectRewardCandidates are narrowed and encoded by buildEncodedPayload and sent
 * to RewardApi.enableReward inside getEnableRewardModel. The reply is then matched back to a
 * candidate by gid and package name. The requestUsageAccess methods run that lookup on the main
 * scope and add a permission or install check before calling back. zgCpc is shared state,
 * overwritten by each reply that carries a non-blank value, and showAppointAndAwait turns the ad
 * manager's callback into a suspending call.
 */
package com.pelrizo.happlaylet.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.bytedance.sdk.commonsdk.biz.proguard.a2.RewardApi
import com.bytedance.sdk.commonsdk.biz.proguard.c2.OnlineConfig
import com.bytedance.sdk.commonsdk.biz.proguard.f4.AdDto
import com.bytedance.sdk.commonsdk.biz.proguard.g4.WrapperModel
import com.bytedance.sdk.commonsdk.biz.proguard.h2.PostParam
import com.bytedance.sdk.commonsdk.biz.proguard.z3.AdManager
import com.google.gson.Gson
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.support.ad.base.AppointResult
import com.pelrizo.support.data.ApiFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A singleton that is also a coroutine scope on the main dispatcher, so bodies started with launch
 * here, and the callbacks they invoke, run on the main thread.
 */
object RewardZAUtils : CoroutineScope by MainScope() {

    /**
     * Last non-blank zgCpc from a reply; it stays null until one arrives and is kept when later
     * replies lack it.
     */
    private var zgCpc: String? = null

    private val gson = Gson()

    /**
     * 查询是否有可激活广告，并把结果回调给 function。
     */
    private fun checkRewardModel(type: Int, function: (Boolean) -> Unit) {
        launch {
            // The callback gets true only when the whole lookup returns a model; any failure
            // inside the lookup also gives false.
            function(getEnableRewardModel(type) != null)
        }
    }

    /**
     * 读取提醒参数（云控 act_prom_ns_atten）。
     */
    private fun getAttenParam(): String? {
        return OnlineConfig.get("act_prom_ns_atten")
    }

    /**
     * 读取提醒参数（云控 act_prom_ns_tip）。
     */
    private fun getTipParam(): String? {
        return OnlineConfig.get("act_prom_ns_tip")
    }

    /**
     * 收集可激活的激励视频广告（包名非空且未安装）。
     */
    private fun collectRewardCandidates(): MutableList<RewardCandidate> {
        val candidates = mutableListOf<RewardCandidate>()

        for (model in AdManager.getAllWrapperModel()) {
            val w = model.wrapper.ad
            if (w is RewardVideoAd) {
                val dto = AdDto(w, "")
                // The bundle becomes the candidate's package name; blank bundles and already
                // installed packages are skipped below.
                val adBundle = dto.getAdBundle(w)

                val actUrl = w.getAdDataForKey("act_url")?.toString()
                val uuid = UUID.randomUUID().toString()
                // A fresh 32-character id per candidate on every call; it is sent as the gid and
                // is the key for matching the server's reply.
                val traceId = uuid.replace("-", "")

                if (adBundle.isNotBlank() && !PackageUtils.isAppInstalled(
                        CustomApplication.getContext(),
                        adBundle
                    )
                ) {
                    candidates.add(RewardCandidate(adBundle, actUrl, traceId, model))
                }
            }
        }
        return candidates
    }

    /**
     * 根据云控拼接请求参数。
     */
    @Throws(UnsupportedEncodingException::class)
    private fun buildEncodedPayload(list: List<PostParam>): String? {
        // With no candidates nothing is sent, so getEnableRewardModel returns null before any
        // request is made.
        if (list.isEmpty()) return null

        val limitType = OnlineConfig.get("act_prom_ns_limit_type")

        // 按限制类型只发送一个：1 取第一个，2 取第一个 actUrl 为 "1" 的
        if (limitType == "1" || limitType == "2") {
            val selected = ArrayList<PostParam>()
            var first: PostParam? = null
            var firstNs1: PostParam? = null

            // Example: items A (actUrl "0") and B (actUrl "1") give [A] for type 1 and [B] for
            // type 2; with type 2 and no actUrl equal to "1", the result is null.
            for (item in list) {
                if (first == null) {
                    first = item
                }
                if (firstNs1 == null && item.actUrl == "1") {
                    firstNs1 = item
                }
            }
            if (limitType == "1" && first != null) {
                selected.add(first)
            }
            if (limitType == "2" && firstNs1 != null) {
                selected.add(firstNs1)
            }

            if (selected.isEmpty()) return null
            return URLEncoder.encode(gson.toJson(selected), "UTF-8")
        }

        // Any other limit type, including an unset one, sends every candidate.
        return URLEncoder.encode(gson.toJson(list), "UTF-8")
    }

    /**
     * 获取可激活广告信息。
     */
    suspend fun getEnableRewardModel(expId: Int, campaignId: Int = 1): EnableRewardModel? {
        // Any exception during collection, the request or matching is swallowed and yields null,
        // as does each early return below.
        return runCatching {
            // 收集广告 gid、包名与激活地址，用于提交上报。
            val candidatesList = collectRewardCandidates()
            val postParamList = mutableListOf<PostParam>()
            for (candidate in candidatesList) {
                postParamList.add(
                    PostParam(
                        candidate.model.wrapper.place.id, candidate.packageName, candidate.actUrl, candidate.gid
                    )
                )
            }

            val encodedPayload = buildEncodedPayload(postParamList) ?: return@runCatching null
            val api = ApiFactory.create(RewardApi::class.java)
            val response = api.enableReward(encodedPayload, expId, campaignId)
            val dto = response.data ?: return@runCatching null
            val packageInfo = dto.packageInfo ?: return@runCatching null
            // A null or blank package name in the reply ends the lookup.
            val pkg = packageInfo.packageName.takeUnless { it.isNullOrBlank() } ?: return@runCatching null

            if (!dto.zgCpc.isNullOrBlank()) {
                zgCpc = dto.zgCpc
            }

            // The reply must name both the gid and the package of a candidate sent in this same
            // call; if several match, the last one wins.
            val selectedModel = candidatesList.lastOrNull {
                packageInfo.gid == it.gid && pkg == it.packageName
            }?.model ?: return@runCatching null

            // 包名为空或已安装则丢弃。
            val matchedModel = selectedModel.takeUnless {
                pkg.isNullOrBlank() || PackageUtils.isAppInstalled(CustomApplication.getContext(), pkg)
            } ?: return@runCatching null

            EnableRewardModel(dto, packageInfo, matchedModel)
        }.getOrNull()
    }

    /**
     * 是否允许查询“最近使用”统计。
     */
    fun isPermissionEnabled(): Boolean {
        return runCatching {
            val value = OnlineConfig.get("act_prom_ns_pp_permission_enable")
                .takeUnless { it.isNullOrBlank() } ?: return@runCatching true
            value == "1"
        }.getOrDefault(true)
    }

    /**
     * 获取上次返回的 zgCpc。
     */
    fun getZgCpc(): String? {
        return zgCpc
    }

    /**
     * 读取云控 act_prom_ns_exp_during，未配置或解析失败时为 30。
     */
    fun getExpDuringDays(): Int {
        return runCatching {
            val value = OnlineConfig.get("act_prom_ns_exp_during").takeUnless { it.isNullOrBlank() }
                ?: return@runCatching 30
            // A non-numeric value such as "7d" throws here and falls back to 30.
            value.toInt()
        }.getOrDefault(30)
    }

    /**
     * 判断是否已授权使用统计权限。
     */
    @SuppressLint("WrongConstant")
    fun canQueryUsageStats(context: Context): Boolean {
        // When config switches the permission check off, access counts as granted.
        if (!isPermissionEnabled()) return true

        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Asks app ops about the usage-stats operation for this app's own uid; only MODE_ALLOWED
        // counts, so a default or ignored mode returns false.
        val mode = appOps.checkOpNoThrow(
            "android:get_usage_stats",
            Process.myUid(),
            context.packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * 跳转至“使用统计”权限页。
     */
    fun openUsageAccessSettings(context: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_USAGE_ACCESS_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("package:" + context.packageName)
        try {
            context.startActivity(intent)
        } catch (ex: Exception) {
            // If no screen handles the package-specific URI, the general usage-access list is
            // opened instead; a failure on this second start is not caught.
            intent.data = null
            context.startActivity(intent)
        }
    }

    /**
     * 获取指定包在时间段内的前台时长（秒），不可用时返回 -1。
     */
    @SuppressLint("WrongConstant")
    fun getForegroundSeconds(
        context: Context,
        packageName: String,
        startTime: Long,
        endTime: Long
    ): Long {
        // Config that switches the permission off also switches measurement off.
        if (!isPermissionEnabled()) return -1
        try {
            // Below API 22 nothing is queried and -1 is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val usageStatsManager =
                    context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST,
                    startTime,
                    endTime
                )
                // Starts at -1 so a package with no bucket in the range reports -1 rather than 0.
                var total = -1L
                for (usageStats in stats) {
                    if (usageStats.packageName == packageName) {
                        // Each bucket of the package counts; 90500 ms gives 90 seconds,
                        // because the division truncates.
                        total = maxOf(total, 0) + usageStats.totalTimeInForeground
                    }
                }
                if (total >= 0) return total / 1000
            }
        } catch (ignored: Throwable) {
            // ignored
        }
        return -1
    }

    /**
     * Runs the lookup with expId 1 and reports true only if a model exists and usage stats can be
     * queried; the activity serves only as a context here.
     */
    fun requestUsageAccess(
        activity: FragmentActivity,
        callback: (Boolean) -> Unit
    ) {
        checkRewardModel(1) { enabled ->
            callback.invoke(enabled && canQueryUsageStats(activity))
        }
    }

    /**
     * Uses expId 2 and reports true only if a model exists and the given package is non-null,
     * non-blank and installed.
     */
    fun requestUsageAccessForPackage(
        activity: FragmentActivity,
        packageName: String?,
        callback: (Boolean) -> Unit
    ) {
        checkRewardModel(2) { enabled ->
            callback.invoke(
                enabled && !packageName.isNullOrBlank() && PackageUtils.isAppInstalled(activity, packageName)
            )
        }
    }

    /**
     * 通过广告管理器展示指定广告，结果回调给 function。
     */
    private fun showAppoint(activity: FragmentActivity?, model: WrapperModel?, function: (AppointResult?) -> Unit) {
        // The second callback forwards the ad result; the first is passed as a no-op.
        AdManager.showAppoint(
            activity,
            model,
            {},
            { result -> function(result) }
        )
    }

    /**
     * 展示广告并挂起等待结果（只恢复一次）。
     */
    suspend fun showAppointAndAwait(activity: FragmentActivity?, model: WrapperModel?): AppointResult? = suspendCoroutine { cont ->
        var resume = true
        showAppoint(activity, model) { result ->
            if (resume) {
                resume = false
                cont.resume(result)
            }
        }
    }
}
