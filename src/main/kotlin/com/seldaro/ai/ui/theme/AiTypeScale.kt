package com.seldaro.ai.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * App-wide type scale. All sizes in SP so they scale with the system font size.
 * Every role is named after its use, not its size.
 *
 * | Role          | Size + weight                      | Line height |
 * |---------------|------------------------------------|-------------|
 * | `display`     | 24sp SemiBold                      | 30sp        |
 * | `title`       | 16sp SemiBold                      | 22sp        |
 * | `heading`     | 14sp SemiBold                      | 20sp        |
 * | `body`        | 13sp Normal                        | 18sp        |
 * | `bodyStrong`  | 13sp Medium                        | 18sp        |
 * | `bodyRead`    | 14sp Normal                        | 21sp        |
 * | `readingTitle`| 18sp SemiBold                      | 24sp        |
 * | `caption`     | 11sp Normal                        | 15sp        |
 * | `overline`    | 10sp Medium, letterSpacing 0.6sp   | 14sp        |
 * | `code`        | 12sp Monospace                     | 17sp        |
 * | `codeSmall`   | 11sp Monospace                     | 15sp        |
 * | `numeric`     | 13sp Medium Monospace              | 18sp        |
 *
 * Compose `lineHeight` is an absolute value, not a multiplier, so every role sets it explicitly.
 */
@Immutable
data class AiTypeScale(
    val display: TextStyle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 30.sp),
    val title: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp),
    val heading: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp),
    val body: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal,
        lineHeight = 18.sp),
    val bodyStrong: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium,
        lineHeight = 18.sp),
    val bodyRead: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal,
        lineHeight = 21.sp),
    val readingTitle: TextStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp),
    val caption: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal,
        lineHeight = 15.sp),
    val overline: TextStyle = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.6.sp, lineHeight = 14.sp),
    val code: TextStyle = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        lineHeight = 17.sp),
    val codeSmall: TextStyle = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        lineHeight = 15.sp),
    val numeric: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
)
