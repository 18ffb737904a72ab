package com.seldaro.ai.ui.auth

// One profile field checked by the profile gate. [name] is the field's label;
// [gated] tells whether the field must be filled before the profile counts as
// complete.
data class ProfileGateCheck(
    val name: String,
    val gated: Boolean,
)
