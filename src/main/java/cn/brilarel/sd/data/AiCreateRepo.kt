/*
 * Lists the available creation modes, submits creation jobs and reads job status over the API,
 * parsing each JSON reply into CreateMode, CreateAck or CreateJob on the IO dispatcher. submit
 * stores a job id in lastJobId, and job is then polled with such an id. remember copies a finished
 * job's result urls into the session-level recent list, newest first, and the UI can observe that
 * list as Compose snapshot state.
 */
package cn.brilarel.sd.data

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 生图/文案 速创。 */
object AiCreateRepo {
    /** 最近创作（会话级，最多 16 张，新的在前）。 */
    val recent: SnapshotStateList<RecentItem> = mutableStateListOf()

    /** 最近一次提交成功的任务 id。 */
    @Volatile
    var lastJobId: String? = null

    /** 把任务里带 url 的结果记进最近（按 url 去重）。 */
    fun remember(job: CreateJob) {
        val now = System.currentTimeMillis()
        // Each new url is inserted at index 0, so results [a, b] added to an empty list end up as
        // [b, a]. A url already in the list keeps its old position and timestamp.
        job.results.mapNotNull { it.url }.forEach { u ->
            if (recent.none { it.url == u }) recent.add(0, RecentItem(u, now))
        }
        // Removes entries from the tail, which holds the oldest, so 15 existing items plus 3 new
        // ones lose the last 2.
        while (recent.size > 16) recent.removeAt(recent.lastIndex)
    }

    suspend fun modes(): List<CreateMode> = withContext(Dispatchers.IO) {
        val o = Auth.get("/api/v1/ai/create/modes")
        // Only a missing "modes" array falls back to the built-in list; an empty array gives an
        // empty list.
        val arr = o.optJSONArray("modes") ?: return@withContext fallbackModes()
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // A mode that omits credits or cents gets 10 and 20, the same figures as the
            // text-to-image fallback.
            CreateMode(
                m.optString("id"), m.optString("name"),
                m.optInt("credits", 10), m.optInt("cents", 20),
                m.optBoolean("needRef", false), m.optString("hint")
            )
        }
    }

    // 接口未返回 modes 时用这份
    fun fallbackModes() = listOf(
        CreateMode("t2i", "文生图", 10, 20, false, "描述你想要的画面"),
        CreateMode("i2i", "图生图", 12, 24, true, "上传参考图，再描述要改成什么样"),
        CreateMode("copy", "文案生成", 3, 6, false, "说说要给什么产品写文案")
    )

    suspend fun submit(mode: String, prompt: String, ratio: String, refB64: String? = null): CreateAck = withContext(Dispatchers.IO) {
        val body = JSONObject().put("mode", mode).put("prompt", prompt).put("ratio", ratio)
        // A null or empty reference image leaves refImage out of the request body entirely.
        if (!refB64.isNullOrEmpty()) body.put("refImage", refB64)
        val o = Auth.post("/api/v1/ai/create", body)
        val ack = CreateAck(o.optString("jobId"), o.optInt("cost", 0), o.optLong("balanceCents", 0))
        // A blank jobId leaves the previous lastJobId in place.
        if (ack.jobId.isNotBlank()) lastJobId = ack.jobId
        ack
    }

    suspend fun job(id: String): CreateJob = withContext(Dispatchers.IO) {
        // The id is URL-encoded as UTF-8, so characters such as & or spaces cannot break the query
        // string.
        val o = Auth.get("/api/v1/ai/create/job?id=" + URLEncoder.encode(id, "UTF-8"))
        val arr = o.optJSONArray("results")
        val results = if (arr == null) emptyList() else (0 until arr.length()).map {
            val r = arr.getJSONObject(it)
            // Blank url or text fields become null, so remember skips text-only results.
            CreateResult(r.optString("type", "image"), r.optString("url").takeIf { u -> u.isNotBlank() },
                r.optString("text").takeIf { t -> t.isNotBlank() })
        }
        // A reply without id or status falls back to the requested id and "running"; a null or
        // blank error reads as none.
        CreateJob(
            o.optString("id", id), o.optString("status", "running"), o.optString("stage"),
            o.optInt("done", 0), o.optInt("total", 0), o.optInt("cost", 0),
            o.optString("error").takeIf { it.isNotBlank() && !o.isNull("error") }, results
        )
    }
}
