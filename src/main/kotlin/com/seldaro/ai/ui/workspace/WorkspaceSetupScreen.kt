package com.seldaro.ai.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.business.feature.business.viewModel.BusinessViewModel

/** A plain `name@domain.tld` shape check. */
internal fun isValidEmail(email: String): Boolean =
    Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email.trim())

/**
 * Workspace creation: pick a workspace type, enter the details, then open the new workspace.
 * [onDismiss] is offered only when there is a workspace to go back to.
 */
@Composable
fun WorkspaceSetupScreen(
    apiConfig: WorkspaceUiConfig,
    onComplete: () -> Unit,
    onError: (String) -> Unit,
    onDismiss: (() -> Unit)?,
    onSignOut: () -> Unit,
) {
    val s = apiConfig.strings
    val scope = rememberCoroutineScope()
    // The view model and controller are remembered without keys, so both live as long as the
    // screen stays in composition, and the callbacks they hold are the ones from the first
    // composition.
    val businessVm = remember { BusinessViewModel() }
    val controller = remember {
        WorkspaceFlowController(scope, businessVm, apiConfig, onCompleteCb = { onComplete() }, onErrorCb = onError)
    }
    // dispose runs when the screen leaves composition; the LaunchedEffect below starts loading
    // types once per controller, that is once per visit.
    DisposableEffect(controller) { onDispose { controller.dispose() } }
    LaunchedEffect(controller) { controller.loadTypes() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            apiConfig.tagline?.let { Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary) }
            // The step is read from the controller on every recomposition, and each branch below
            // draws the whole body for that step.
            when (val step = controller.step) {
                Step.TypePick -> {
                    Text(s.typeTitle, style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                    Text(s.typeSubtitle, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    when {
                        // Loading is checked first, so an error is hidden while a reload runs; the
                        // type list below is drawn in either case.
                        controller.typesLoading -> LoadingState()
                        // typesError is read twice, so orEmpty covers the value not being
                        // smart-cast between the null check and the banner.
                        controller.typesError != null ->
                            ErrorBanner(controller.typesError.orEmpty(), onRetry = { controller.loadTypes() })
                    }
                    controller.types.forEach { type ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = controller.selectedType == type, onClick = { controller.selectType(type) })
                            Text(type.name, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
                        }
                    }
                    PrimaryButton(
                        text = s.typeContinue,
                        onClick = { controller.continueFromType() },
                        enabled = controller.selectedType != null,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is Step.Details -> {
                    // These fields are remembered inside the Details branch. Whenever the flow
                    // leaves Details and comes back, they start empty again and the dial code
                    // resets to apiConfig.initialDialCode.
                    var name by remember { mutableStateOf("") }
                    var email by remember { mutableStateOf("") }
                    var mobile by remember { mutableStateOf("") }
                    var dialCode by remember { mutableStateOf(apiConfig.initialDialCode) }
                    Text(s.detailsTitle, style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                    Text(s.detailsSubtitle, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(s.nameLabel) },
                        placeholder = { Text(s.nameHint) }, singleLine = true)
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(s.emailLabel) },
                        placeholder = { Text(s.emailHint) }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        // The dial code field is 90 dp wide and unlabelled; the mobile field fills
                        // the rest of the row.
                        OutlinedTextField(dialCode, { dialCode = it }, Modifier.width(90.dp), singleLine = true)
                        OutlinedTextField(mobile, { mobile = it }, Modifier.fillMaxWidth(), label = { Text(s.mobileLabel) },
                            singleLine = true)
                    }
                    // formError is shown above the submit button, and the banner's dismiss calls
                    // dismissError.
                    controller.formError?.let { ErrorBanner(it, onDismiss = { controller.dismissError() }) }
                    // Submit sends the raw field values, and the country code is always
                    // apiConfig.initialCountryCode because no field edits it; the button's loading
                    // state follows controller.isSubmitting.
                    PrimaryButton(
                        text = s.detailsContinue,
                        onClick = { controller.submitDetails(name, email, mobile, dialCode, apiConfig.initialCountryCode) },
                        loading = controller.isSubmitting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    GhostButton(text = s.back, onClick = { controller.back() })
                }
                is Step.Complete -> {
                    Text(s.completeTitle, style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                    Text(s.completeSubtitle, style = AiTheme.type.body, color = AiTheme.colors.textSecondary)
                    PrimaryButton(text = s.completeAction, onClick = { controller.finish() }, modifier = Modifier.fillMaxWidth())
                }
            }
            // This row is shown under every step: Cancel appears only when onDismiss was given,
            // and Sign out always appears.
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                onDismiss?.let { GhostButton(text = "Cancel", onClick = it) }
                GhostButton(text = "Sign out", onClick = onSignOut)
            }
        }
    }
}
