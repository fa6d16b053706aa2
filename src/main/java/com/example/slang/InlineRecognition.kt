/*
 * Turns text matches into screen frames by finding the positioned runs that cover each match,
 * rejecting matches whose runs are misplaced, leave gaps or sit on separate lines, and returning
 * the union of the remaining runs' boxes.
 */
package com.example.slang

object InlineRecognition {
    /**
     * Matches with no letter or digit are skipped, and a run covers a match when their half-open
     * ranges overlap, so a run [0,5) does not cover a match [5,8).
     */
    fun frames(
        text: String,
        runs: List<InlineRun>,
        matches: List<SlangMatch>,
        clip: Box,
    ): List<InlineFrame> = matches.filter { match ->
        match.term.any { it.isLetterOrDigit() }
    }.mapNotNull { match ->
        val covered = runs.filter { run ->
            run.start < match.end && run.end > match.start
        }.sortedBy { it.start }
        if (covered.isEmpty()) return@mapNotNull null
        val boxes = covered.map { it.bounds }
        val invalid = covered.any { run ->
            run.start < match.start || run.end > match.end || run.bounds.right <= run.bounds.left ||
                run.bounds.bottom <= run.bounds.top || !clip.contains(run.bounds)
        }
        if (invalid) return@mapNotNull null
        // Every non-whitespace character of the match must lie inside some run.
        val coverageGap = (match.start until match.end).any { offset ->
            !text[offset].isWhitespace() &&
                covered.none { run -> offset >= run.start && offset < run.end }
        }
        if (coverageGap) return@mapNotNull null
        // The runs must share a common vertical band.
        val lineGap = covered.maxOf { it.bounds.top } >= covered.minOf { it.bounds.bottom }
        if (lineGap) return@mapNotNull null
        InlineFrame(
            match = match,
            bounds = Box(
                left = boxes.minOf { it.left }, top = boxes.minOf { it.top },
                right = boxes.maxOf { it.right }, bottom = boxes.maxOf { it.bottom },
            ),
            sourceText = text.substring(match.start, match.end),
        )
    }
}
