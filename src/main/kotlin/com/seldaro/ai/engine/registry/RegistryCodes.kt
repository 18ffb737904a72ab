/*
 * Defines the fixed error-code strings the registry reports, grouped into admission, import
 * acceptance, referenced-file lifecycle, and register or delete. Each is a plain String constant,
 * so codes are carried and compared as strings; RemoveResult.Failed, for one, holds such a value
 * in its code field. Every value is its constant's name in lowercase snake case.
 */
package com.seldaro.ai.engine.registry

/** Stable error-code strings reported by the registry. */
object RegistryCodes {
    // Availability / admission
    const val REGISTRY_UNAVAILABLE = "registry_unavailable"
    /**
     * Readers match on these exact strings, so renaming a constant is harmless but editing its
     * value changes what gets reported.
     */
    const val LICENSE_NOT_ACCEPTED = "license_not_accepted"
    const val PATH_NOT_ALLOWED = "path_not_allowed"
    const val PATH_NOT_FOUND_ON_HOST = "path_not_found_on_host"

    // Import acceptance
    const val FORMAT_UNSUPPORTED = "format_unsupported"
    const val PICKLE_WEIGHTS_REFUSED = "pickle_weights_refused"
    const val GGUF_INVALID = "gguf_invalid"
    const val GGUF_TYPE_UNSUPPORTED = "gguf_type_unsupported"
    const val ARCH_UNSUPPORTED = "arch_unsupported"
    const val ADAPTER_BASE_REQUIRED = "adapter_base_required"
    const val ADAPTER_BASE_MISMATCH = "adapter_base_mismatch"
    const val SPLIT_INCOMPLETE = "split_incomplete"
    const val SPLIT_INCONSISTENT = "split_inconsistent"
    const val BASE_INCOMPLETE = "base_incomplete"
    const val BASE_NOT_FOUND = "base_not_found"
    const val REMOTE_CODE_REFUSED = "remote_code_refused"
    const val MLX_DIR_NOT_IMPORTABLE = "mlx_dir_not_importable"
    const val INSUFFICIENT_DISK = "insufficient_disk"

    // Referenced-file filesystem & lifecycle
    const val FILE_CHANGED = "file_changed"
    const val FILE_MISSING = "file_missing"
    const val MODEL_HASHING = "model_hashing"
    const val MODEL_NOT_FOUND = "model_not_found"
    const val NOT_CHAT_LOADABLE = "not_chat_loadable"
    const val INTEGRITY_MISMATCH = "integrity_mismatch"

    // Register / delete
    const val ID_EXISTS = "id_exists"
    /**
     * New codes need a value distinct from every other one here, since nothing enforces
     * uniqueness.
     */
    const val INVALID_ID = "invalid_id"
    const val REGISTER_FAILED = "register_failed"
    const val DELETE_FAILED_FILE_IN_USE = "delete_failed_file_in_use"
    const val IMPORT_FAILED = "import_failed"
}
