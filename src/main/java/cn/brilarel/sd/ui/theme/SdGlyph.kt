/*
 * The app's line icons, one ImageVector each, built with glyph() on the shared 24-unit viewport.
 * Each is a plain placeholder shape (circle, square, triangle, diamond, plus or cross in turn).
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each property is a lazy delegate: its vector is built on first read, then the same instance is
 * returned on every later read. Every line passes glyph() a name string equal to its property
 * name.
 */
object SdGlyph {
    /**
     * The backticks are needed because package is a Kotlin keyword. The path starts at (12,4), and
     * an arc of radius 8 with dy 16 reaches (12,20), a half circle since the endpoints are one
     * diameter apart. The second arc with dy -16 returns to (12,4), so together they form a full
     * circle centred at (12,12).
     */
    val `package`: ImageVector by lazy { glyph("package") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    /**
     * A closed square with corners at 5 and 19 on both axes, 14 units per side.
     */
    val bell: ImageVector by lazy { glyph("bell") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    /**
     * A closed triangle with its apex at (12,4) and its base along y = 19 from x = 4 to x = 20.
     */
    val bookMarked: ImageVector by lazy { glyph("bookMarked") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    /**
     * A closed diamond whose four points sit 9 units from the centre (12,12), at (12,3), (21,12),
     * (12,21) and (3,12).
     */
    val bookOpen: ImageVector by lazy { glyph("bookOpen") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * Two separate open segments, each 16 units long, one vertical and one horizontal, crossing at
     * (12,12). There is no close() call.
     */
    val bot: ImageVector by lazy { glyph("bot") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    /**
     * Two open diagonals from corner to corner of the 5..19 square, crossing at (12,12).
     */
    val boxes: ImageVector by lazy { glyph("boxes") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    /**
     * The six shapes above repeat in the same order from here on, so every sixth property draws
     * the same path.
     */
    val brush: ImageVector by lazy { glyph("brush") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val building: ImageVector by lazy { glyph("building") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val building2: ImageVector by lazy { glyph("building2") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val check: ImageVector by lazy { glyph("check") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * ThinkBlock shows this as the collapsed-card chevron, so a closed card displays the plus
     * shape.
     */
    val chevron: ImageVector by lazy { glyph("chevron") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    /**
     * ThinkBlock swaps to this when the card opens, so the toggle changes from a plus to a
     * diagonal cross.
     */
    val chevronDown: ImageVector by lazy { glyph("chevronDown") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val chevronRight: ImageVector by lazy { glyph("chevronRight") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    /**
     * Same square path as bell and x; close here and x render identically.
     */
    val close: ImageVector by lazy { glyph("close") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val cloud: ImageVector by lazy { glyph("cloud") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val codeXml: ImageVector by lazy { glyph("codeXml") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * The same plus path as bot, chevron and sparkles.
     */
    val copy: ImageVector by lazy { glyph("copy") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val cpu: ImageVector by lazy { glyph("cpu") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    /**
     * The same circle path as `package`, built in an independent lazy delegate.
     */
    val creditCard: ImageVector by lazy { glyph("creditCard") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val download: ImageVector by lazy { glyph("download") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val externalLink: ImageVector by lazy { glyph("externalLink") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val fileText: ImageVector by lazy { glyph("fileText") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * film, graduationCap, image and the other plus-shaped glyphs share this
     * vertical-and-horizontal pair.
     */
    val film: ImageVector by lazy { glyph("film") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val flag: ImageVector by lazy { glyph("flag") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val gamepad2: ImageVector by lazy { glyph("gamepad2") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val gift: ImageVector by lazy { glyph("gift") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val gitBranch: ImageVector by lazy { glyph("gitBranch") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val globe: ImageVector by lazy { glyph("globe") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    val graduationCap: ImageVector by lazy { glyph("graduationCap") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    /**
     * grid, info, pen, search and the other cross-shaped glyphs all use this pair of diagonals.
     */
    val grid: ImageVector by lazy { glyph("grid") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val hardHat: ImageVector by lazy { glyph("hardHat") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val headset: ImageVector by lazy { glyph("headset") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    /**
     * All triangle glyphs share the same three points, so home and shieldCheck look alike.
     */
    val home: ImageVector by lazy { glyph("home") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val hospital: ImageVector by lazy { glyph("hospital") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    val image: ImageVector by lazy { glyph("image") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val info: ImageVector by lazy { glyph("info") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    /**
     * layoutGrid uses the same two-arc circle as person and wrench.
     */
    val layoutGrid: ImageVector by lazy { glyph("layoutGrid") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val messageSquare: ImageVector by lazy { glyph("messageSquare") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val mic: ImageVector by lazy { glyph("mic") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val notebookPen: ImageVector by lazy { glyph("notebookPen") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    val palette: ImageVector by lazy { glyph("palette") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val pen: ImageVector by lazy { glyph("pen") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val person: ImageVector by lazy { glyph("person") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val phoneCall: ImageVector by lazy { glyph("phoneCall") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val pill: ImageVector by lazy { glyph("pill") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    /**
     * The diamond spans 3 to 21 on both axes, the widest extent of any of the six shapes.
     */
    val presentation: ImageVector by lazy { glyph("presentation") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    val receipt: ImageVector by lazy { glyph("receipt") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val refreshCw: ImageVector by lazy { glyph("refreshCw") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val refund: ImageVector by lazy { glyph("refund") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val rocket: ImageVector by lazy { glyph("rocket") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val scale: ImageVector by lazy { glyph("scale") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val scanFace: ImageVector by lazy { glyph("scanFace") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * school repeats the plus of wallet and receipt.
     */
    val school: ImageVector by lazy { glyph("school") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val search: ImageVector by lazy { glyph("search") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    /**
     * searchX draws the circle shape, unlike search, which draws the cross.
     */
    val searchX: ImageVector by lazy { glyph("searchX") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val send: ImageVector by lazy { glyph("send") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val shieldCheck: ImageVector by lazy { glyph("shieldCheck") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    val shoppingBag: ImageVector by lazy { glyph("shoppingBag") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    /**
     * ThinkBlock tints this plus with brand colour only while its block is live.
     */
    val sparkles: ImageVector by lazy { glyph("sparkles") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val squareTerminal: ImageVector by lazy { glyph("squareTerminal") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val trendingUp: ImageVector by lazy { glyph("trendingUp") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    val users: ImageVector by lazy { glyph("users") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
    val video: ImageVector by lazy { glyph("video") { moveTo(12f, 4f); lineTo(20f, 19f); lineTo(4f, 19f); close() } }
    /**
     * volume repeats the diamond used by check and globe.
     */
    val volume: ImageVector by lazy { glyph("volume") { moveTo(12f, 3f); lineTo(21f, 12f); lineTo(12f, 21f); lineTo(3f, 12f); close() } }
    val wallet: ImageVector by lazy { glyph("wallet") { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) } }
    val wandSparkles: ImageVector by lazy { glyph("wandSparkles") { moveTo(5f, 5f); lineTo(19f, 19f); moveTo(19f, 5f); lineTo(5f, 19f) } }
    val wrench: ImageVector by lazy { glyph("wrench") { moveTo(12f, 4f); arcToRelative(8f, 8f, 0f, true, true, 0f, 16f); arcToRelative(8f, 8f, 0f, true, true, 0f, -16f); close() } }
    /**
     * The last entry closes the cycle on the square, the same path as bell.
     */
    val x: ImageVector by lazy { glyph("x") { moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close() } }
}
