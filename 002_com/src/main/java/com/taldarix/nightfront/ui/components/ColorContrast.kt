package com.taldarix.nightfront.ui.components

import androidx.compose.e.h.m
import androidx.compose.e.h.o
import androidx.compose.material3.A

internal object ColorContrast {
    fun getForeground(colorScheme: A): Long =
        colorScheme.a()

    fun getBackground(colorScheme: A): Long =
        colorScheme.w()

    /* The same color at 45% alpha. */
    fun getMutedForeground(colorScheme: A): Long =
        m.a(colorScheme.j(), 0.45f, 0.0f, 0.0f, 0.0f, 14, null)

    fun contrastingColor(
        background: Long,
        colorScheme: A,
    ): Long {
        val foreground = o.a(background, colorScheme.n())
        
        val candidates = listOf(
            m.i(colorScheme.c()),
            m.i(colorScheme.d()),
        )

        // The list always holds two entries, so the !! cannot fail; on equal ratios the first
        // candidate wins.
        return candidates.maxByOrNull { contrastRatio(it.a(), foreground) }!!.a()
    }

    private fun contrastRatio(
        a: Long,
        b: Long,
    ): Double {
        val lumA = o.b(a)
        val lumB = o.b(b)
        val lighter = maxOf(lumA, lumB)
        val darker = minOf(lumA, lumB)
        // The larger value is always the numerator, so the ratio is never below 1; e.g. 1.0 and
        // 0.0 give 1.05 / 0.05 = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }
}
