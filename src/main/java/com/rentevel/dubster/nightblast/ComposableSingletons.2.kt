/*
 * Holds composable lambdas as fields of nested objects, each created once when its object is first
 * used. Two of them lay out a text label and an arrow icon in a row with 12 dp between them. The
 * other four call onboarding screens, passing empty callbacks where a screen takes any.
 */
package com.rentevel.dubster.nightblast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletons {
  object OnboardingKt {
    /**
     * The RowScope receiver lets this be passed wherever row-scoped content is expected; the label
     * comes before the forward arrow.
     */
    val lambda448543282: @Composable RowScope.() -> Unit = {
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Text("Next")
          // A null content description leaves the icon unlabeled for accessibility, so the text
          // beside it carries the meaning.
          Icon(painterResource(R.drawable.outline_arrow_forward), null)
        }
      }


    val lambdaNeg797321285: @Composable RowScope.() -> Unit = {
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Icon(painterResource(R.drawable.outline_arrow_back), null)

          Text("Previous")
        }
      }


    /**
     * Each argument is an empty lambda, so any callback the screen fires does nothing.
     */
    val lambda984777828: @Composable () -> Unit = {
        Onboarding({}, {})
      }


    val lambda1218905714: @Composable () -> Unit = {
        OnboardingTwo({})
      }


    val lambdaNeg1834842668: @Composable () -> Unit = {
        OnboardingGenerateKey({}, {}, {})
      }


    val lambdaNeg17089186: @Composable () -> Unit = {
        OnboardingFour()
      }

  }
}
