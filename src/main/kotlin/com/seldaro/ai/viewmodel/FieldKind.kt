package com.seldaro.ai.viewmodel

/** How a field's value is edited. */
enum class FieldKind { INT, NUMBER, BOOL, CHOICE }
