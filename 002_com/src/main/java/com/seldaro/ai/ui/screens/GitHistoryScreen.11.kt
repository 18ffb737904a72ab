package com.seldaro.ai.ui.screens
