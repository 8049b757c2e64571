package com.velvoza.mobile.timeline.accessibility

/**
 * Every instance writes to one shared builder in the companion object, so all instances share the
 * description text while each keeps its own counters. reset() on any instance clears the shared
 * text for all of them.
 */
class TimelineContentDescription {

    private var textCount = 0
    private var lineCount = 0
    private var recordingCount = 0
    private var motionCount = 0
    private var audioInCount = 0
    private var audioOutCount = 0
    private var bookmarkCount = 0

    /**
     * Appends a string that has the elements of text to the things that the Content Description should contain.
     *
     * @param text text element
     * @param x X element
     * @param y Y element
     */
    fun drawText(text: String, x: Float, y: Float) {
        // Counted on every call, whatever the position, so the text total is not limited to the
        // visible part.
        contentDescriptionBuilder.append("\nText $text at X:$x Y:$y ; ")
        textCount++
    }

    /**
     * Appends a string with the elements of startX, startY, stopX and stopY to the things that the Content Description should contain.
     *
     * @param startX start X element
     * @param startY start Y element
     * @param stopX stop X element
     * @param stopY stop Y element
     */
    fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float) {
        contentDescriptionBuilder.append("\nLine at StartX: $startX, StartY: $startY, StopX: $stopX, StopY: $stopY ; ")
        lineCount++
    }

    /**
     * adds information about the region of this type to the Timeline Content Description
     * and counts it if it is in the visible part of the timeline
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addAudioIn(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        audioInCount += appendRegion("AudioIn", left, right, top, bottom, width)
    }

    /**
     * adds information about the region of this type to the Timeline Content Description
     * and counts it if it is in the visible part of the timeline
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addAudioOut(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        audioOutCount += appendRegion("AudioOut", left, right, top, bottom, width)
    }

    /**
     * adds information about the region of this type to the Timeline Content Description
     * and counts it if it is in the visible part of the timeline
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addMotion(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        motionCount += appendRegion("Motion", left, right, top, bottom, width)
    }

    /**
     * adds information about the region of this type to the Timeline Content Description
     * and counts it if it is in the visible part of the timeline
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addRecording(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        recordingCount += appendRegion("Recording", left, right, top, bottom, width)
    }

    /**
     * adds information about the region of this type to the Timeline Content Description
     * and counts it if it is in the visible part of the timeline
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addBookmark(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        bookmarkCount += appendRegion("Bookmark", left, right, top, bottom, width)
    }

    /**
     * appends a region that corresponds to an investigation start if it is visible, without counting it
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun startInvestigation(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        appendRegion("InvestigationStart", left, right, top, bottom, width)
    }

    /**
     * appends a region that corresponds to an investigation end if it is visible, without counting it
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun endInvestigation(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        appendRegion("InvestigationEnd", left, right, top, bottom, width)
    }

    /**
     * appends a region that corresponds to a timed item if it is visible, without counting it
     * @param timeId - name used for the region
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addTimedItem(timeId:String, left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        appendRegion(timeId, left, right, top, bottom, width)
    }

    /**
     * appends a region that corresponds to a marker center line if it is visible, without counting it
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param width - view width
     */
    fun addMarkerCenterLine(left:Float, right:Float, top:Float, bottom:Float, width: Int) {
        appendRegion("MarkerCenterLine", left, right, top, bottom, width)
    }

    /**
     * This method checks if the element is in the visible part of the timeline and appends it if so
     * @param name - name used for the region
     * @param left - region left edge
     * @param right - region right edge
     * @param top - region top edge
     * @param bottom - region bottom edge
     * @param screenWidth - the current timeline screen width
     * @return 1 if the element is in the visible part of the screen or 0 if it is not
     */
    private fun appendRegion(name: String, left:Float, right:Float, top:Float, bottom:Float, screenWidth: Int):Int
    {
        // The four conditions do not overlap, so the result is always 0 or 1 and a region is never
        // appended twice.
        var count = 0
        // both are in the screen
        if(left >= 0 && left < screenWidth && right < screenWidth && screenWidth > 0)
        {
            contentDescriptionBuilder.append("\n$name at Left:$left Right:$right Top:$top Bottom:$bottom ; ")
            count++
        }

        // region start is outside, end is in the screen
        if(left < 0 && right > 0 && right < screenWidth)
        {
            contentDescriptionBuilder.append("\n$name at Left:$left Right:$right Top:$top Bottom:$bottom ; ")
            count++
        }

        // region start is in the screen, end is outside the screen
        if(left > 0 && left < screenWidth && right > screenWidth)
        {
            contentDescriptionBuilder.append("\n$name at Left:$left Right:$right Top:$top Bottom:$bottom ; ")
            count++
        }

        // start is before the screen width, end is after the screen width
        if(left < 0 && right > screenWidth)
        {
            contentDescriptionBuilder.append("\n$name at Left:$left Right:$right Top:$top Bottom:$bottom ; ")
            count++
        }

        // Regions whose right edge lies left of their left edge are only caught by the first
        // branch, and only while left is on screen.
        return count
    }

    /**
     * @return all information so far stored in the timeline Content Description
     */
    fun getContentDescription(): String {
        // The text also holds content added through any other instance, since the builder is
        // shared.
        return contentDescriptionBuilder.toString()
    }

    /**
     * Appends the number of times that an AudioIn is in the visible part of the timeline to the Timeline Content Description.
     */
    fun appendTotalAudioIns() {
        // The count covers regions since the last reset(), so calling this twice without a reset
        // appends the same total twice.
        contentDescriptionBuilder.append("\nTotal AudioIns: $audioInCount;\n")
    }

    /**
     * Appends the number of times that an AudioOut is in the visible part of the timeline to the Timeline Content Description.
     */
    fun appendTotalAudioOuts() {
        contentDescriptionBuilder.append("\nTotal AudioOuts: $audioOutCount;\n")
    }

    /**
     * Appends the number of times that a Motion is in the visible part of the timeline to the Timeline Content Description.
     */
    fun appendTotalMotions() {
        contentDescriptionBuilder.append("\nTotal Motions: $motionCount;\n")
    }

    /**
     * Appends the number of times that a Recording is in the visible part of the timeline to the Timeline Content Description.
     */
    fun appendTotalRecordings() {
        contentDescriptionBuilder.append("\nTotal Recordings: $recordingCount;\n")
    }

    /**
     * Appends the number of times that a Bookmark is in the visible part of the timeline to the Timeline Content Description.
     */
    fun appendTotalBookmarks() {
        contentDescriptionBuilder.append("\nTotal Bookmarks: $bookmarkCount;\n")
    }

    /**
     * Appends the total number of times that text and lines have been drawn (regardless of if it is visible or not) to the Timeline Content Description.
     */
    fun appendTotalTextAndLines() {
        // These totals include off-screen draws, unlike the region totals.
        contentDescriptionBuilder.append("\nTotal Text Drawn: $textCount;\n")
        contentDescriptionBuilder.append("Total Lines Drawn: $lineCount;\n")
    }

    /**
     * Clears both the shared text and this instance's counters. The counters of other instances
     * keep their values.
     */
    fun reset() {
        contentDescriptionBuilder.setLength(0)
        // Appending an empty string does nothing after setLength(0).
        contentDescriptionBuilder.append("");
        textCount = 0
        lineCount = 0
        recordingCount = 0
        motionCount = 0
        audioInCount = 0
        audioOutCount = 0
        bookmarkCount = 0
    }

    companion object {
        /** Used to build the whole content description */
        private val contentDescriptionBuilder = StringBuilder("")
    }
}
