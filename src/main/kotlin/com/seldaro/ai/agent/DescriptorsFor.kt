package com.seldaro.ai.agent

/** The native descriptor of each tool [registry] offers, by tool name; tools without one are left out. */
fun descriptorsFor(registry: ToolRegistry): Map<String, ToolDescriptor> =
    registry.toolDefinitions().mapNotNull { d -> registry.descriptor(d.name)?.let { d.name to it } }.toMap()
