/*
 * Records how far each launch got as one stage number in a private file, so a later process can
 * tell where the previous launch stopped. begin reads the leftover stage and crash text once per
 * process, before new marks overwrite them. mark and clearBoot keep the stage file. Crash text is
 * written to both the internal and the external app directory, and a separate marker file notes
 * that it was already sent. Every file operation swallows any Throwable, so a failure returns 0,
 * null or false instead of throwing.
 */
package cn.brilarel.sd

import android.content.Context

import java.io.File

/**
 * 启动路标：逐级记下「程序走到哪一步了」。
 *
 * 启动分阶段打点写进文件，哪怕进程直接闪退，下次开机时读出这张路标，
 * 就能知道上一次停在哪个阶段。
 */
object BootTrace {
    /**
     * Values rise in launch order, so a larger number read back means the earlier launch got
     * further.
     */
    const val S_APP = 1 // Application.onCreate 刚开始
    const val S_INITED = 2 // 启动初始化跑完了（账号令牌、商品目录、偏好设置）
    const val S_ACTIVITY = 3 // 进了主界面
    const val S_COMPOSED = 4 // 界面装配完了
    const val S_FRAME = 5 // 首帧已画出

    private const val BOOT_FILE = "boot.txt"
    private const val CRASH_FILE = "last-crash.txt"
    private const val SENT_FILE = "last-crash.sent"

    private fun f(ctx: Context, name: String) = File(ctx.filesDir, name)

    // 进程内只读一次「上一次到哪一步」，避免后面的打点把它覆盖掉。
    @Volatile private var prevStage = 0
    @Volatile private var prevCrash: String? = null
    @Volatile private var begun = false

    /** 每个进程启动时调用一次：读出上次遗留的阶段和崩溃信息。 */
    fun begin(ctx: Context) {
        // Only the first call in a process reads the files. Later calls keep the values that were
        // captured before this process's own marks replaced boot.txt.
        if (begun) return
        begun = true
        // This must run before the first mark of this process. Otherwise prevStage would read this
        // process's own stage instead of the earlier launch's.
        prevStage = bootStage(ctx)
        prevCrash = readCrash(ctx)
    }

    fun previousStage(): Int = prevStage
    fun previousCrash(): String? = prevCrash

    // ---- 启动路标 ----

    fun mark(ctx: Context, stage: Int) {
        try {
            // writeText replaces the whole content, so the file holds only the latest stage. For
            // example, marking 1 and then 3 leaves "3".
            f(ctx, BOOT_FILE).writeText(stage.toString())
        } catch (e: Throwable) {
        }
    }

    fun clearBoot(ctx: Context) {
        prevStage = 0
        try {
            f(ctx, BOOT_FILE).delete()
        } catch (e: Throwable) {
        }
    }

    private fun bootStage(ctx: Context): Int = try {
        val file = f(ctx, BOOT_FILE)
        // A missing file gives 0. Text that is not a number throws NumberFormatException, which is
        // caught and also gives 0. Neither matches any stage constant.
        if (file.exists()) file.readText().trim().toInt() else 0
    } catch (e: Throwable) {
        0
    }

    // ---- 崩溃堆栈 ----

    /** 内部、外部目录各写一份。 */
    fun writeCrash(ctx: Context, text: String) {
        try {
            f(ctx, CRASH_FILE).writeText(text)
        } catch (e: Throwable) {
        }
        try {
            // 外部目录不可用时 getExternalFilesDir 返回 null，此时跳过
            ctx.getExternalFilesDir(null)?.let { File(it, CRASH_FILE).writeText(text) }
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns null when there is no internal crash file or the read fails.
     */
    fun readCrash(ctx: Context): String? = try {
        val file = f(ctx, CRASH_FILE)
        if (file.exists()) file.readText() else null
    } catch (e: Throwable) {
        null
    }

    fun clearCrash(ctx: Context) {
        prevCrash = null
        try {
            f(ctx, CRASH_FILE).delete()
        } catch (e: Throwable) {
        }
        try {
            ctx.getExternalFilesDir(null)?.let { File(it, CRASH_FILE).delete() }
        } catch (e: Throwable) {
        }
        try {
            // Deleting the sent marker together with the crash text means the next crash counts as
            // not yet sent.
            f(ctx, SENT_FILE).delete()
        } catch (e: Throwable) {
        }
    }

    fun crashAlreadySent(ctx: Context): Boolean = try {
        // Only the marker's existence is checked; the "1" written by markCrashSent is never read.
        f(ctx, SENT_FILE).exists()
    } catch (e: Throwable) {
        false
    }

    fun markCrashSent(ctx: Context) {
        try {
            f(ctx, SENT_FILE).writeText("1")
        } catch (e: Throwable) {
        }
    }

    // ---- 供诊断界面 / 上报用的名字 ----

    fun lastStage(ctx: Context): Int = bootStage(ctx)

    /**
     * The stage 0 from a missing or unreadable file falls to the unknown-position text, like any
     * number outside 1–5.
     */
    fun stageName(stage: Int): String = when (stage) {
        S_APP -> "第 1 步：Application.onCreate 刚开始（连初始化都没进去）"
        S_INITED -> "第 2 步：初始化完成，但没进主界面"
        S_ACTIVITY -> "第 3 步：进了主界面，但界面还没装配完"
        S_COMPOSED -> "第 4 步：界面装配完了，但第一帧没画出来"
        S_FRAME -> "第 5 步：首帧已画出（正常）"
        else -> "未知位置"
    }

    /**
     * S_FRAME has no branch, so a normal launch gets the same empty string as unknown values.
     */
    fun stageHint(stage: Int): String = when (stage) {
        S_APP -> "说明问题在系统加载 App 的阶段，和界面代码无关。"
        S_INITED -> "说明问题在启动初始化（账号令牌 / 商品目录 / 偏好设置）。"
        S_ACTIVITY -> "说明问题在首屏界面装配。"
        S_COMPOSED -> "说明问题在图形绘制层，属于底层崩溃。"
        else -> ""
    }
}
