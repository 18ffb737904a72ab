package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// Draws one spend row with its title, optional tag, call count and the
// actual and estimated baseline amounts.
@Composable 
private fun BreakdownRow( title : String , tintColor : Color , tag : String? , calls : Long , actualMinor : Long , baselineMinor : Long ) { 
    Row ( Modifier . fillMaxWidth ( ) , horizontalArrangement = Arrangement . Start , verticalAlignment = Alignment . CenterVertically ) { 
        // Weight 1 gives the left column all leftover width, pushing the amount column to the
        // right edge.
        Column ( Modifier . weight ( 1f ) , verticalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
            Row ( verticalAlignment = Alignment . CenterVertically , horizontalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
                Text ( title , color = AiTheme . colors . textPrimary , style = AiTheme . type . body ) 
                // A null tag draws no pill, so tintColor then has no effect.
                if ( tag != null ) TintedPill ( tag , tintColor ) 
            } 
            Text ( "$calls calls" , color = AiTheme . colors . textTertiary , style = AiTheme . type . caption ) 
        } 
        Column ( horizontalAlignment = Alignment . End , verticalArrangement = Arrangement . spacedBy ( AiSpacing . xs ) ) { 
            // Amounts are passed in minor units. A zero actual spend is shown in the success
            // colour; any other amount uses the primary text colour.
            Text ( SavingsCalculator . formatInrMinor ( actualMinor ) , 
color = if ( actualMinor == 0L ) AiTheme . colors . success . fg else AiTheme . colors . textPrimary , 
                fontWeight = FontWeight . Medium , style = AiTheme . type . body ) 
            // The baseline always appears beneath the actual amount for comparison, marked as an
            // estimate.
            Text ( "vs ${SavingsCalculator.formatInrMinor(baselineMinor)} (est.)" , color = AiTheme . colors . textTertiary , style = AiTheme . type . caption ) 
        } 
    } 
}
