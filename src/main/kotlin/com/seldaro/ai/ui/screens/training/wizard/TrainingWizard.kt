/*
 * Renders the local training wizard as one screen driven by a single state flow from
 * TrainingWizardViewModel. Each recomposition reads the current step, issues, gate and messages
 * from that state and draws a header, banners, an optional step rail, the body of the current step
 * and a fixed action bar. User actions such as rail clicks, Back, Next and banner dismissal go
 * straight back to the view model. The screen never changes the step itself; it only reflects what
 * the view model reports, and it reports a started run to the caller through onStarted.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StepIndicator
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardIssues
import com.seldaro.ai.viewmodel.WizardStep

/**
 * 로컬 학습 위저드 루트.
 *
 * 플로우는 7단계다: 명세서를 열거나 새로 만들고 → 런타임(어디서) → 베이스 모델 →
 * 데이터셋 → 메서드 → 설정 → 출력 폴더 → 리뷰.
 *
 *  * **와이드** (≥760dp): 왼쪽에 단계 목록 레일이 항상 보인다.
 *  * **나로우** (<760dp): 레일 없이 단계 제목과 본문을 담은 컬럼 하나로 접힌다.
 *
 * 하단 액션 바(뒤로, 차단 이유, 다음)는 스크롤 본문 밖에 고정된다.
 *
 * @param env 호출부가 조립한 능력들.
 * @param hosts 선택 가능한 호스트들. 런타임 단계에서 그 안에서 고른다.
 * @param onClose 위저드를 닫는다.
 * @param onStarted 학습이 시작됐을 때 호스트와 시작 결과로 불린다.
 * @param onAddTarget "호스트 추가" 동작. 런타임 단계로 넘긴다.
 */
@Composable
fun TrainingWizard(
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onClose: () -> Unit,
    onStarted: (host: TrainingHost, started: StartResult) -> Unit,
    onAddTarget: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Every new value emitted by vm.state recomposes the whole wizard, so every part below always
    // shows the same snapshot.
    val state by vm.state.collectAsState()
    val started = state.started
    // The effect is keyed on started, so it runs only when that value changes. A change to null
    // does nothing, and if the same StartResult stays in state, onStarted is not called again. The
    // host passed along is the one in the state at the moment the effect runs.
    LaunchedEffect(started) { state.started?.let { onStarted(state.host, it) } }

    // Only the wide rail reads issues. In the narrow layout the per-step severity markers are not
    // shown.
    val issues = state.issues

    BoxWithConstraints(modifier.fillMaxSize().testTag("ai.training.wizard")) {
        // The layout is chosen from the width actually available to this box, not from the screen
        // size. For example, 800dp gives the rail plus body, while 600dp gives a single column.
        val wide = maxWidth >= 760.dp

        Column(Modifier.fillMaxSize().padding(AiSpacing.xl)) {
            PageHeader(
                title = "New training run",
                subtitle = "Trains on ${env.label(state.host)} · step ${state.step.number} of 7 — ${state.step.title}",
            ) {
                GhostButton(
                    "Close", leadingIcon = Icons.Default.Close,
                    modifier = Modifier.testTag("ai.training.wizard.close"),
                    onClick = onClose,
                )
            }

            // The info notice and the failure banner share vm::dismissMessages, so dismissing
            // either one goes through the same view-model call.
            state.notice?.let { ErrorBanner(it, onDismiss = vm::dismissMessages, status = AiStatus.Info) }
            // 리뷰 단계에서는 실패 배너를 여기서 그리지 않는다.
            if (state.step != WizardStep.REVIEW) {
                state.error?.let { FailureBanner(it, onDismiss = vm::dismissMessages) }
            }

            // weight(1f) gives this row all the height left over after the header and banners.
            // That is what keeps the divider and action bar pinned below the scrolling content.
            Row(Modifier.weight(1f).fillMaxWidth().padding(top = AiSpacing.md)) {
                if (wide) {
                    // 와이드 화면의 단계 레일. 이슈가 있는 단계에는 가장 심한 심각도 표시가 붙는다.
                    Column(
                        Modifier.width(210.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                    ) {
                        // The rail lists every WizardStep entry in declaration order, whatever the
                        // current step is.
                        WizardStep.entries.forEach { step ->
                            val worst = WizardIssues.worst(step, issues)
                            StepIndicator(
                                number = step.number,
                                title = step.title + when (worst) {
                                    IssueSeverity.ERROR -> " · fix"
                                    IssueSeverity.WARNING -> " · check"
                                    else -> ""
                                },
                                done = step.ordinal < state.step.ordinal,
                                active = step == state.step,
                                modifier = Modifier
                                    .testTag("ai.training.wizard.step.${step.number}")
                                    .clickable { vm.goTo(step) },
                            )
                        }
                    }
                    // The spacer is inside the wide branch, so the narrow layout has no left gap.
                    Spacer(Modifier.width(AiSpacing.xl))
                }

                // The body takes the width left over by the rail. It has its own scroll state,
                // separate from the rail's.
                Column(
                    Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
                ) {
                    // With no rail, this heading is the only place the narrow layout shows the
                    // step number and title.
                    if (!wide) {
                        Text(
                            "${state.step.number}. ${state.step.title}",
                            style = AiTheme.type.heading, color = AiTheme.colors.textPrimary,
                        )
                    }
                    // The when covers the WizardStep values, so adding a new entry requires a
                    // branch here before this compiles.
                    when (state.step) {
                        // The third argument is true only when a file system is present and the
                        // platform can pick a local directory. The fourth argument is whether the
                        // platform supports external file drops.
                        WizardStep.OPEN_SPEC -> StepOpenSpec(
                            state, vm,
                            env.fileSystem != null && env.platform.canPickLocalDirectory,
                            env.platform.hasExternalFileDrop,
                        )
                        // Only the host step receives the host list and the optional add-target
                        // action.
                        WizardStep.WHERE -> StepTarget(state, vm, env, hosts, onAddTarget)
                        WizardStep.BASE_MODEL -> StepBaseModel(state, vm, env)
                        WizardStep.DATASET -> StepDataset(state, vm, env)
                        WizardStep.METHOD -> StepMethod(state, vm)
                        WizardStep.SETTINGS -> StepSettings(state, vm)
                        WizardStep.OUTPUT -> StepOutput(state, vm)
                        WizardStep.REVIEW -> StepReview(state, vm, env)
                    }
                }
            }

            // 액션 바 — 스크롤 본문과의 사이에 얇은 선을 하나 둔다.
            HorizontalDivider(Modifier.padding(vertical = AiSpacing.sm), color = AiTheme.colors.borderSubtle)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is disabled exactly when the current step has no previous step.
                GhostButton(
                    "Back", leadingIcon = Icons.AutoMirrored.Filled.ArrowBack,
                    modifier = Modifier.testTag("ai.training.wizard.back"),
                    enabled = state.step.previous != null,
                    onClick = vm::back,
                )
                // 다음 단계로 갈 수 없는 이유를 버튼 옆에 문장으로 둔다.
                Text(
                    state.gate.reason.orEmpty(),
                    style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("ai.training.wizard.gateReason"),
                )
                // On REVIEW the bar shows no forward button, so neither vm.next nor the gate's
                // open flag can be reached from this bar on that step.
                if (state.step != WizardStep.REVIEW) {
                    // Both labels call vm::next, and both are enabled only while the gate is open.
                    // Only the text differs on OPEN_SPEC.
                    PrimaryButton(
                        if (state.step == WizardStep.OPEN_SPEC) "Build a new spec" else "Next",
                        leadingIcon = Icons.AutoMirrored.Filled.ArrowForward,
                        modifier = Modifier.testTag("ai.training.wizard.next"),
                        enabled = state.gate.open,
                        onClick = vm::next,
                    )
                }
            }
        }
    }
}
