/*
 * Builds a fixed set of 24x24 outline icons as Compose ImageVectors. Each public property is
 * created once, on first access, by `outline`, which gathers whatever path commands its lambda
 * emits into a single stroked path with no fill. The helper extensions `speaker`, `roundedBox` and
 * `circle` append shared sub-shapes to the same PathBuilder inside that lambda. Because each icon
 * is one path, all of its subpaths share one stroke width, colour, cap and join.
 */
package com.obleria.phone

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Outline icons for the remote screens: 24x24 vectors drawn as unfilled
 *  strokes with rounded caps and joins. */
object RemoteIcons {

    /**
     * Runs `draw` on a fresh PathBuilder and adds the resulting nodes as the vector's only path.
     * The name gets an "ObleRia." prefix. With `autoMirror` set, Compose flips the vector
     * horizontally in right-to-left layouts.
     */
    private fun outline(name: String, autoMirror: Boolean = false, draw: PathBuilder.() -> Unit): ImageVector {
        // Default size and viewport use the same value, so one path unit equals 1dp at the default
        // size; a 1.8 stroke is therefore 1.8dp wide.
        val size = 24f
        return ImageVector.Builder(
            name = "ObleRia.$name",
            defaultWidth = size.dp,
            defaultHeight = size.dp,
            viewportWidth = size,
            viewportHeight = size,
            autoMirror = autoMirror
        ).addPath(
            pathData = PathBuilder().apply(draw).nodes,
            pathFillType = DefaultFillType,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /** Speaker glyph shared by the volume/mute icons. */
    private fun PathBuilder.speaker() {
        // A closed outline made of a body from x 3 to 7 (y 9 to 15) that flares into a cone
        // reaching x 11 (y 5 to 19). Callers draw waves or a cross to the right of x 11.
        moveTo(3f, 9f); lineTo(7f, 9f); lineTo(11f, 5f); lineTo(11f, 19f); lineTo(7f, 15f); lineTo(3f, 15f); close()
    }

    /** Rounded rectangle with quadratic corners. */
    private fun PathBuilder.roundedBox(left: Float, top: Float, right: Float, bottom: Float, r: Float) {
        // Traces the box clockwise on screen (y grows downward), starting just after the top-left
        // corner. Each corner is a quadratic curve whose control point is the sharp corner itself.
        // `r` must be at most half the width and height, or the straight edges reverse and
        // overlap; for example, (3, 3, 10, 10, 1.5) gives a top edge from x 4.5 to 8.5.
        moveTo(left + r, top); lineTo(right - r, top); quadTo(right, top, right, top + r)
        lineTo(right, bottom - r); quadTo(right, bottom, right - r, bottom)
        lineTo(left + r, bottom); quadTo(left, bottom, left, bottom - r)
        lineTo(left, top + r); quadTo(left, top, left + r, top); close()
    }

    /** Closed circle from four cubic segments. */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        // 0.552285 is the usual control-point factor for approximating a quarter circle with a
        // cubic curve; r = 2 gives k ≈ 1.105.
        val k = r * 0.552285f
        // Starts at the rightmost point, then passes through the bottom, left and top points
        // before returning.
        moveTo(cx + r, cy); curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r)
        curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy)
        curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r)
        curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy); close()
    }

    /**
     * `by lazy` builds the vector on first read and reuses it afterwards; Kotlin's default lazy
     * mode synchronizes that first build.
     */
    val cursor: ImageVector by lazy { outline("Cursor") {
        moveTo(5f, 3f); lineTo(20f, 12f); lineTo(13f, 13f); lineTo(10f, 21f); lineTo(5f, 3f); close() } }

    /**
     * Nothing is filled, so each rail stays visible as it runs through its knob circle.
     */
    val shortcuts: ImageVector by lazy { outline("Shortcuts") {
        moveTo(4f, 6f); lineTo(20f, 6f)
        moveTo(4f, 12f); lineTo(20f, 12f)
        moveTo(4f, 18f); lineTo(20f, 18f)
        circle(9f, 6f, 2f)
        circle(15f, 12f, 2f)
        circle(8f, 18f, 2f) } }

    val video: ImageVector by lazy { outline("VideoEnhancements") {
        roundedBox(2f, 5f, 22f, 19f, 2f)
        // An eight-point outline: four long tips at distance 4.5 from (12, 12), with inner corners
        // between them, forming a four-pointed sparkle inside the frame.
        moveTo(12f, 7.5f); lineTo(13.3f, 10.7f); lineTo(16.5f, 12f); lineTo(13.3f, 13.3f)
        lineTo(12f, 16.5f); lineTo(10.7f, 13.3f); lineTo(7.5f, 12f); lineTo(10.7f, 10.7f); close() } }

    val settingsRemote: ImageVector by lazy { outline("Remote") {
        roundedBox(7f, 6f, 17f, 22f, 2.5f)
        circle(12f, 11f, 2f)
        // A segment 0.1 units long with round caps is drawn as a dot about 1.8 units across; the
        // same method is used for the two buttons here.
        moveTo(10f, 17f); lineTo(10f, 17.1f)
        moveTo(14f, 17f); lineTo(14f, 17.1f)
        // A shallow arc above the body, peaking near y 2.5.
        moveTo(9.5f, 3.5f); quadTo(12f, 1.5f, 14.5f, 3.5f) } }

    val gridView: ImageVector by lazy { outline("Apps") {
        roundedBox(3f, 3f, 10f, 10f, 1.5f)
        roundedBox(14f, 3f, 21f, 10f, 1.5f)
        roundedBox(3f, 14f, 10f, 21f, 1.5f)
        roundedBox(14f, 14f, 21f, 21f, 1.5f) } }

    val graphicEq: ImageVector by lazy { outline("AudioSync") {
        moveTo(3f, 10f); lineTo(3f, 14f)
        moveTo(7.5f, 6f); lineTo(7.5f, 18f)
        moveTo(12f, 3f); lineTo(12f, 21f)
        moveTo(16.5f, 8f); lineTo(16.5f, 16f)
        moveTo(21f, 10f); lineTo(21f, 14f) } }

    val devices: ImageVector by lazy { outline("Devices") {
        // The monitor outline is left open at (20, 7), so it stops before reaching the phone box
        // that starts at y 9.
        moveTo(14f, 16f); lineTo(4f, 16f); quadTo(2f, 16f, 2f, 14f); lineTo(2f, 5f)
        quadTo(2f, 3f, 4f, 3f); lineTo(18f, 3f); quadTo(20f, 3f, 20f, 5f); lineTo(20f, 7f)
        moveTo(9f, 16f); lineTo(9f, 20f); moveTo(6f, 20f); lineTo(12f, 20f)
        roundedBox(16f, 9f, 22f, 22f, 1.5f)
        // A one-unit dash near the bottom of the phone box.
        moveTo(18.5f, 19f); lineTo(19.5f, 19f) } }

    val link: ImageVector by lazy { outline("Connected") {
        // The diagonal link bar, followed by two hooked halves that are mirror images across it.
        moveTo(9f, 15f); lineTo(15f, 9f)
        moveTo(8f, 10f); lineTo(5f, 13f); curveTo(1f, 17f, 7f, 23f, 11f, 19f); lineTo(14f, 16f)
        moveTo(10f, 8f); lineTo(13f, 5f); curveTo(17f, 1f, 23f, 7f, 19f, 11f); lineTo(16f, 14f) } }

    val linkOff: ImageVector by lazy { outline("Disconnected") {
        moveTo(7f, 11f); lineTo(5f, 13f); curveTo(1f, 17f, 7f, 23f, 11f, 19f); lineTo(13f, 17f)
        moveTo(11f, 7f); lineTo(13f, 5f); curveTo(17f, 1f, 23f, 7f, 19f, 11f); lineTo(17f, 13f)
        // The hooks are shorter than in `link`, and a full-length slash from corner to corner
        // crosses the whole icon.
        moveTo(3f, 3f); lineTo(21f, 21f) } }

    val chevronRight: ImageVector by lazy { outline("ChevronRight") {
        moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) } }

    /**
     * Mirrored, so the arrow points toward the start edge in right-to-left layouts.
     */
    val arrowBack: ImageVector by lazy { outline("Back", autoMirror = true) {
        moveTo(11f, 5f); lineTo(4f, 12f); lineTo(11f, 19f)
        moveTo(4f, 12f); lineTo(21f, 12f) } }

    val home: ImageVector by lazy { outline("Home") {
        moveTo(3f, 10f); lineTo(12f, 3f); lineTo(21f, 10f)
        moveTo(5f, 9f); lineTo(5f, 21f); lineTo(10f, 21f); lineTo(10f, 15f)
        lineTo(14f, 15f); lineTo(14f, 21f); lineTo(19f, 21f); lineTo(19f, 9f) } }

    val mic: ImageVector by lazy { outline("Microphone") {
        roundedBox(9f, 2f, 15f, 14f, 3f)
        moveTo(6f, 11f); lineTo(6f, 12f); curveTo(6f, 20f, 18f, 20f, 18f, 12f); lineTo(18f, 11f)
        moveTo(12f, 18f); lineTo(12f, 22f)
        moveTo(9f, 22f); lineTo(15f, 22f) } }

    val volumeDown: ImageVector by lazy { outline("VolumeDown", autoMirror = true) {
        // The single wave matches the first wave of `volumeUp`.
        speaker(); moveTo(15f, 9f); quadTo(18f, 12f, 15f, 15f) } }

    val volumeUp: ImageVector by lazy { outline("VolumeUp", autoMirror = true) {
        speaker(); moveTo(15f, 9f); quadTo(18f, 12f, 15f, 15f)
        // A wider second arc outside the first wave.
        moveTo(18f, 5f); curveTo(23f, 8.5f, 23f, 15.5f, 18f, 19f) } }

    val volumeOff: ImageVector by lazy { outline("Mute", autoMirror = true) {
        speaker()
        moveTo(16f, 9f); lineTo(22f, 15f)
        moveTo(22f, 9f); lineTo(16f, 15f) } }

    val skipPrevious: ImageVector by lazy { outline("Previous") {
        moveTo(5f, 5f); lineTo(5f, 19f)
        moveTo(18f, 5f); lineTo(8f, 12f); lineTo(18f, 19f); close() } }

    val fastRewind: ImageVector by lazy { outline("Rewind") {
        moveTo(11f, 6f); lineTo(3f, 12f); lineTo(11f, 18f); close()
        moveTo(21f, 6f); lineTo(13f, 12f); lineTo(21f, 18f); close() } }

    val playArrow: ImageVector by lazy { outline("PlayPause") {
        // Draws only a closed right-pointing triangle.
        moveTo(7f, 4f); lineTo(20f, 12f); lineTo(7f, 20f); close() } }

    val fastForward: ImageVector by lazy { outline("FastForward") {
        moveTo(3f, 6f); lineTo(11f, 12f); lineTo(3f, 18f); close()
        moveTo(13f, 6f); lineTo(21f, 12f); lineTo(13f, 18f); close() } }

    val skipNext: ImageVector by lazy { outline("Next") {
        moveTo(19f, 5f); lineTo(19f, 19f)
        moveTo(6f, 5f); lineTo(16f, 12f); lineTo(6f, 19f); close() } }

    /** D-pad chevrons. */
    val keyboardArrowUp: ImageVector by lazy { outline("Up") {
        moveTo(6f, 15f); lineTo(12f, 9f); lineTo(18f, 15f) } }
    val keyboardArrowDown: ImageVector by lazy { outline("Down") {
        moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f) } }
    /**
     * Because of autoMirror, in right-to-left layouts this icon and `keyboardArrowRight` are drawn
     * pointing the opposite way; Up and Down never flip.
     */
    val keyboardArrowLeft: ImageVector by lazy { outline("Left", autoMirror = true) {
        moveTo(15f, 6f); lineTo(9f, 12f); lineTo(15f, 18f) } }
    val keyboardArrowRight: ImageVector by lazy { outline("Right", autoMirror = true) {
        moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f) } }

    val touchApp: ImageVector by lazy { outline("Touchpad") {
        moveTo(9f, 13f); lineTo(9f, 6f); curveTo(9f, 3f, 13f, 3f, 13f, 6f)
        lineTo(13f, 11f); lineTo(18f, 12f); quadTo(21f, 12.5f, 20f, 16f); lineTo(19f, 21f)
        lineTo(10f, 21f); lineTo(5f, 15f); curveTo(3f, 12f, 6f, 11f, 9f, 14f)
        // Two short rays on either side of the raised finger.
        moveTo(5f, 5f); lineTo(3f, 4f); moveTo(16f, 5f); lineTo(18f, 4f)
        // A half-unit segment, drawn with round caps as a near-dot above the finger.
        moveTo(11f, 1.5f); lineTo(11f, 1f) } }

    val backspace: ImageVector by lazy { outline("Delete", autoMirror = true) {
        moveTo(8f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(8f, 19f); lineTo(2f, 12f); close()
        moveTo(11f, 9f); lineTo(17f, 15f)
        moveTo(17f, 9f); lineTo(11f, 15f) } }

    val openInNew: ImageVector by lazy { outline("OpenApp", autoMirror = true) {
        // The frame starts at (10, 4) and ends at (20, 14). This leaves the top-right corner open
        // for the arrow drawn next.
        moveTo(10f, 4f); lineTo(5f, 4f); quadTo(3f, 4f, 3f, 6f); lineTo(3f, 19f); quadTo(3f, 21f, 5f, 21f)
        lineTo(18f, 21f); quadTo(20f, 21f, 20f, 19f); lineTo(20f, 14f)
        moveTo(14f, 3f); lineTo(21f, 3f); lineTo(21f, 10f)
        moveTo(21f, 3f); lineTo(11f, 13f) } }

    val arrowUpward: ImageVector by lazy { outline("MoveUp") {
        moveTo(5f, 11f); lineTo(12f, 4f); lineTo(19f, 11f)
        moveTo(12f, 4f); lineTo(12f, 21f) } }

    val close: ImageVector by lazy { outline("Close") {
        moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) } }
}
