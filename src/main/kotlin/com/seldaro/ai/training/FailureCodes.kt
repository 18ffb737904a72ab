/*
 * Maps string failure and warning codes to FailureCodeInfo entries that carry a retry policy, a
 * remedy text and, for some codes, an HTTP status or warning severity. The constants name the
 * codes, ALL indexes the entries by code once when the object initialises, and nothing here
 * changes afterwards. Every lookup goes through info, which falls back to a fresh WITH_CHECKPOINT
 * entry for an unregistered code, so remedy, retryable and failure never fail on unknown input.
 * failure packs a code into a JobFailure, while isExportRetryable and retryActionFor decide from
 * the code string itself rather than from the registry.
 */
package com.seldaro.ai.training

/**
 * Registry of the machine codes stored as `JobFailure.code` or emitted as
 * warnings, with the retry policy, remedy and (where one applies) HTTP status
 * of each code.
 *
 * Retryability and remedies derive from this registry alone; a code that is
 * not registered falls back to a checkpoint-dependent entry.
 */
object FailureCodes {
    // -- resources and environment --
    const val UNSUPPORTED_HOST = "unsupported_host"
    /**
     * Registered with RetryPolicy.NO and no HTTP status; its remedy asks for a driver update or a
     * different profile rather than a retry of the same job.
     */
    const val ACCELERATOR_UNAVAILABLE = "accelerator_unavailable"
    /** Not an error: a provision job was queued and the training job starts
     *  when it finishes. */
    const val RUNTIME_NOT_PROVISIONED = "runtime_not_provisioned"
    /**
     * This code and the four after it are registered with RetryPolicy.YES, and their remedies rely
     * on setup resuming at, or rebuilding, the failed step, so a plain retry is the expected
     * recovery.
     */
    const val DOWNLOAD_FAILED = "download_failed"
    const val PYTHON_INSTALL_FAILED = "python_install_failed"
    const val VENV_CREATE_FAILED = "venv_create_failed"
    const val LOCK_SYNC_FAILED = "lock_sync_failed"
    const val LLAMA_FETCH_FAILED = "llama_fetch_failed"
    /** SHA-256 of a pinned download did not match — never retried (the pin
     *  is wrong). */
    const val INTEGRITY_MISMATCH = "integrity_mismatch"
    /** The CUDA profile installed a CPU-only torch build. */
    const val CUDA_INSTALL_IS_CPU = "cuda_install_is_cpu"
    /** llama.cpp cannot see the device the profile expects. */
    const val LLAMA_RUNTIME_MISSING = "llama_runtime_missing"
    /** Setting up the converter environment failed. */
    const val CONVERT_RUNTIME_FAILED = "convert_runtime_failed"

    // -- runner bootstrap --
    const val BUNDLE_CORRUPT = "bundle_corrupt"
    /**
     * Registered with RetryPolicy.NOT_APPLICABLE and no HTTP status; its relative
     * TRAINING_ROOT_RELOCATED is registered only as a warning, through the warning helper.
     */
    const val PATH_TOO_LONG = "path_too_long"
    /** Warning: the training root was relocated to a short path because long
     *  paths are disabled. */
    const val TRAINING_ROOT_RELOCATED = "training_root_relocated"

    // -- validate --
    const val SPEC_INVALID = "spec_invalid"
    /** export.json (written by the owner) is invalid — an app defect. */
    const val EXPORT_SPEC_INVALID = "export_spec_invalid"
    /**
     * The registry gives SPEC_INVALID 400, this code 422, PATH_NOT_ALLOWED 403,
     * DATASET_HASH_MISMATCH 409, DATASET_NOT_FOUND 404 and UPLOAD_TOO_LARGE 413, while
     * CHAT_TEMPLATE_MISSING, PATH_NOT_FOUND_ON_HOST and UPLOAD_HASH_REQUIRED carry no status. All
     * validation codes are NOT_APPLICABLE except EXPORT_SPEC_INVALID, which is RetryPolicy.NO.
     */
    const val DATASET_INVALID = "dataset_invalid"
    const val CHAT_TEMPLATE_MISSING = "chat_template_missing"
    const val PATH_NOT_FOUND_ON_HOST = "path_not_found_on_host"
    const val PATH_NOT_ALLOWED = "path_not_allowed"
    const val DATASET_HASH_MISMATCH = "dataset_hash_mismatch"
    const val DATASET_NOT_FOUND = "dataset_not_found"
    /**
     * Answered with HTTP 413; the remedy steers large data to a copy plus registration by path
     * instead of the upload route.
     */
    const val UPLOAD_TOO_LARGE = "upload_too_large"
    const val UPLOAD_HASH_REQUIRED = "upload_hash_required"

    // -- base --
    const val BASE_GATED = "base_gated"
    /**
     * BASE_GATED and this code are the only base codes registered with RetryPolicy.YES, and their
     * remedies describe fixes made outside the job (a licence and token, or a corrected repo id);
     * the other base codes are NO, or NOT_APPLICABLE for the registry-record pair.
     */
    const val BASE_NOT_FOUND = "base_not_found"
    const val REMOTE_CODE_REFUSED = "remote_code_refused"
    const val BASE_INCOMPLETE = "base_incomplete"
    const val PICKLE_WEIGHTS_REFUSED = "pickle_weights_refused"
    /**
     * Starts with the gguf_ prefix but is excluded by name in isExportRetryable, so it never maps
     * to RETRY_EXPORT; in the registry it is RetryPolicy.NO.
     */
    const val GGUF_NOT_TRAINABLE = "gguf_not_trainable"
    /**
     * Lookups by registry id: a missing record answers HTTP 404 and a record of the wrong kind
     * 409, both with RetryPolicy.NOT_APPLICABLE.
     */
    const val REGISTRY_RECORD_NOT_FOUND = "registry_record_not_found"
    const val REGISTRY_KIND_MISMATCH = "registry_kind_mismatch"

    // -- resource reservation --
    const val INSUFFICIENT_DISK = "insufficient_disk"
    /** The disk filled up during training; the last checkpoint keeps
     *  progress, so resuming after freeing space continues from it. */
    const val DISK_FULL = "disk_full"
    /**
     * INSUFFICIENT_DISK, DISK_FULL, this code and GPU_BUSY are registered with RetryPolicy.YES,
     * while CAPABILITY_UNMET and both backend codes are NO, and their remedies point at what the
     * host can run rather than at a shortage.
     */
    const val INSUFFICIENT_MEMORY = "insufficient_memory"
    /**
     * The remedy refers to the holder of the host GPU lease; GPU_LEASE_NOT_SHARED is the separate
     * warning about that lease's file permissions.
     */
    const val GPU_BUSY = "gpu_busy"
    const val CAPABILITY_UNMET = "capability_unmet"
    /** The requested backend is not available on the host. */
    const val BACKEND_UNAVAILABLE = "backend_unavailable"
    /** The running trainer reported a backend different from the one the
     *  host resolved. */
    const val BACKEND_MISMATCH = "backend_mismatch"

    // -- runner runtime --
    const val OOM = "oom"
    /** The kernel killed the trainer (memory); the last checkpoint is the
     *  resume point. */
    const val KILLED_BY_OS = "killed_by_os"
    /** The memory watchdog stopped the run at a checkpoint; the run resumes
     *  normally. */
    const val RESOURCE_EXHAUSTED = "resource_exhausted"
    /**
     * Registered with RetryPolicy.YES; like OOM, KILLED_BY_OS and RESOURCE_EXHAUSTED, its remedy
     * asks for a changed setting before resuming.
     */
    const val NONFINITE_LOSS = "nonfinite_loss"
    /** The job stopped advancing; the stderr tail names the phase. */
    const val STALLED = "stalled"
    /**
     * HELLO_TIMEOUT and SPAWN_FAILED are YES and PROTOCOL_MISMATCH is NO, while TRAINER_CRASHED
     * joins STALLED and STOP_REQUESTED as the three registered codes with
     * RetryPolicy.WITH_CHECKPOINT, the same policy info gives unregistered codes.
     */
    const val HELLO_TIMEOUT = "hello_timeout"
    /**
     * RetryPolicy.NO; its remedy names the trainer-source override environment variable, as the
     * BUNDLE_CORRUPT remedy does.
     */
    const val PROTOCOL_MISMATCH = "protocol_mismatch"
    const val SPAWN_FAILED = "spawn_failed"
    const val TRAINER_CRASHED = "trainer_crashed"
    /** Retryable. */
    const val SUPERVISOR_LOST = "supervisor_lost"
    /** Retryable. */
    const val OWNER_SHUTDOWN = "owner_shutdown"
    /** Retryable. */
    const val SIGNAL_STOP = "signal_stop"
    /**
     * Registered with RetryPolicy.WITH_CHECKPOINT, and it is not in INTERRUPTING_CODES, which
     * holds only SUPERVISOR_LOST and SIGNAL_STOP.
     */
    const val STOP_REQUESTED = "stop_requested"
    /**
     * Its entry passes CodeSeverity.WARNING positionally rather than going through the warning
     * helper, with the same NOT_APPLICABLE policy the helper uses.
     */
    const val CANCEL_ESCALATED = "cancel_escalated"

    // -- export / verify --
    const val EXPORT_MERGE_FAILED = "export_merge_failed"
    /**
     * The export codes from EXPORT_MERGE_FAILED through GGUF_TOKENIZER_MISMATCH are
     * RetryPolicy.YES and pass isExportRetryable through their export_ or gguf_ prefix;
     * QUANTIZE_FAILED has neither prefix and is matched there by name.
     */
    const val GGUF_CONVERT_FAILED = "gguf_convert_failed"
    const val QUANTIZE_FAILED = "quantize_failed"
    const val GGUF_VERIFY_FAILED = "gguf_verify_failed"
    const val GGUF_TOKENIZER_MISMATCH = "gguf_tokenizer_mismatch"
    /**
     * The only export-stage code registered as RetryPolicy.NO; its prefix matches neither check in
     * isExportRetryable, so retryActionFor gives it no action.
     */
    const val EVAL_GATE_FAILED = "eval_gate_failed"
    /**
     * RetryPolicy.YES; retryActionFor maps it to RETRY_REGISTRATION, and it is the only code that
     * reaches that action.
     */
    const val REGISTER_FAILED = "register_failed"
    /** Windows holds the file open (a loaded model) — the caller may retry
     *  after unloading. */
    const val DELETE_FAILED_FILE_IN_USE = "delete_failed_file_in_use"

    // -- manager --
    /** Training is not available here; answered with HTTP 503. */
    const val TRAINING_UNAVAILABLE = "training_unavailable"
    /**
     * This code and the next three answer HTTP 409 with RetryPolicy.NOT_APPLICABLE, as do most
     * manager codes that report a conflict with the job's or host's current state.
     */
    const val TRAINING_OWNER_ELSEWHERE = "training_owner_elsewhere"
    const val NO_TRAINING_OWNER = "no_training_owner"
    const val NOT_RETRYABLE = "not_retryable"
    const val JOB_NOT_SETTLED = "job_not_settled"
    /**
     * HTTP 404, as are DATASET_NOT_FOUND, REGISTRY_RECORD_NOT_FOUND and MODEL_NOT_FOUND.
     */
    const val JOB_NOT_FOUND = "job_not_found"
    /**
     * HTTP 422 is shared with FEEDBACK_EMPTY, MLX_DIR_NOT_IMPORTABLE and DATASET_INVALID;
     * DATASET_FORMAT_MISMATCH between them answers 409 instead.
     */
    const val COMPARE_TARGET_MISSING = "compare_target_missing"
    const val DATASET_FORMAT_MISMATCH = "dataset_format_mismatch"
    const val FEEDBACK_EMPTY = "feedback_empty"
    const val MLX_DIR_NOT_IMPORTABLE = "mlx_dir_not_importable"
    const val HOST_ONLY_SETTING = "host_only_setting"
    /**
     * HTTP 409; the remedy asks for a new key rather than a retry, in line with its NOT_APPLICABLE
     * policy.
     */
    const val IDEMPOTENCY_CONFLICT = "idempotency_conflict"
    /**
     * HTTP 409; instead of a resume, the remedy starts a new job linked through
     * lineage.parent_job.
     */
    const val RESUME_ENV_MISMATCH = "resume_env_mismatch"
    /**
     * This code, PEER_UNVERIFIABLE and HOST_ONLY_SETTING answer HTTP 403, as does
     * PATH_NOT_ALLOWED; NOT_AUTHENTICATED is the only code mapped to 401.
     */
    const val PEER_NOT_OWNER = "peer_not_owner"
    /** The connection's socket was not found in /proc/net/tcp{,6}, so the
     *  peer cannot be verified; `SELDARO_PEER_UID_CHECK=off` disables the
     *  guard knowingly. */
    const val PEER_UNVERIFIABLE = "peer_unverifiable"
    /** The job received a signal its state does not allow — an app defect,
     *  reported with the job log. */
    const val INTERNAL_ILLEGAL_TRANSITION = "internal_illegal_transition"
    /**
     * JOB_CANCELLED and JOB_INTERRUPTED carry no HTTP status and are NOT_APPLICABLE; both remedies
     * point at the explicit resume command or button.
     */
    const val JOB_CANCELLED = "job_cancelled"
    const val JOB_INTERRUPTED = "job_interrupted"
    const val NOT_AUTHENTICATED = "not_authenticated"
    /**
     * The only manager code registered with RetryPolicy.YES; REMOTE_PROTOCOL_ERROR next to it is
     * NOT_APPLICABLE, its remedy being an update on both ends.
     */
    const val REMOTE_UNREACHABLE = "remote_unreachable"
    const val REMOTE_PROTOCOL_ERROR = "remote_protocol_error"

    // -- serving (Model Library) --
    const val FILE_MISSING = "file_missing"
    /**
     * FILE_MISSING, this code, ARCH_UNSUPPORTED, INFERENCE_RUNTIME_MISSING, ADAPTER_NOT_MODEL and
     * NATIVE_LIBRARY_MISSING are NOT_APPLICABLE with no HTTP status; each remedy asks for an
     * action on the file or runtime first.
     */
    const val FILE_CHANGED = "file_changed"
    const val ARCH_UNSUPPORTED = "arch_unsupported"
    const val INFERENCE_RUNTIME_MISSING = "inference_runtime_missing"
    /**
     * MEMORY_BUDGET_EXCEEDED, MODEL_IN_USE and OUT_OF_MEMORY are the serving codes registered with
     * RetryPolicy.YES, and of these only MODEL_IN_USE also carries HTTP 409.
     */
    const val MEMORY_BUDGET_EXCEEDED = "memory_budget_exceeded"
    const val MODEL_IN_USE = "model_in_use"
    const val MODEL_NOT_FOUND = "model_not_found"
    const val ADAPTER_NOT_MODEL = "adapter_not_model"
    /** A GPU/driver library the runtime needs is missing. */
    const val NATIVE_LIBRARY_MISSING = "native_library_missing"
    /**
     * Not the same code as OOM: the strings differ, so a lookup with one never finds the other's
     * entry; this one belongs to serving a model that does not fit.
     */
    const val OUT_OF_MEMORY = "out_of_memory"

    // -- warnings --
    const val BAD_EVENT_LINE = "bad_event_line"
    /**
     * Every code from BAD_EVENT_LINE to NON_ASCII_PATH is registered through the warning helper,
     * which fixes RetryPolicy.NOT_APPLICABLE and CodeSeverity.WARNING for them.
     */
    const val EVENT_GAP = "event_gap"
    const val STRAY_OUTPUT = "stray_output"

    /** The host-wide GPU lease is not shared across users; the remedy holds
     *  the chmod command. */
    const val GPU_LEASE_NOT_SHARED = "gpu_lease_not_shared"
    /** CI runners share this host's memory. */
    const val CI_RUNNERS_SHARE_HOST = "ci_runners_share_host"
    /** Parity could not be measured; verification is recorded as skipped. */
    const val PARITY_REFERENCE_UNAVAILABLE = "parity_reference_unavailable"
    /** Too little text to measure parity; verification is recorded as
     *  skipped. */
    const val PARITY_INSUFFICIENT_TEXT = "parity_insufficient_text"
    /**
     * The two-minute figure exists only in this code's remedy text; no value in this object
     * measures or enforces it.
     */
    const val RUNNER_UNRESPONSIVE = "runner_unresponsive"
    /** The chat model was unloaded to fit the training job in memory. */
    const val SIDECAR_UNLOADED_FOR_TRAINING = "sidecar_unloaded_for_training"
    /** The exported model never ended a reply with EOS in the smoke test. */
    const val EOS_NEVER_EMITTED = "eos_never_emitted"
    /** A non-ASCII path was handed to llama.cpp. */
    const val NON_ASCII_PATH = "non_ascii_path"

    /**
     * Interpolated into the SUPERVISOR_LOST, OWNER_SHUTDOWN and SIGNAL_STOP remedies, so editing
     * it changes all three at once when ALL is built.
     */
    private const val RESUME_REMEDY =
        "resume with `seldaro train run --resume <job>` or the Resume button"

    /**
     * Built once when the object initialises; associateBy keys each entry by its code, keeps list
     * order in the map, and keeps only the last entry if a code appears twice, so a duplicate
     * would silently replace the earlier one. Each code constant above has an entry here, and an
     * HTTP status exists only where httpStatus is named.
     */
    val ALL: Map<String, FailureCodeInfo> = listOf(
        FailureCodeInfo(UNSUPPORTED_HOST, RetryPolicy.NO,
            "This host cannot train (no current torch/MLX wheels for it). " +
                "Chatting with imported models still works; add a remote training " +
                "target instead."),
        FailureCodeInfo(ACCELERATOR_UNAVAILABLE, RetryPolicy.NO,
            "Update the NVIDIA driver to the version the report names, or use " +
                "the Tier-2 cu126 profile on a GPU too old for CUDA 13 wheels."),
        FailureCodeInfo(RUNTIME_NOT_PROVISIONED, RetryPolicy.NOT_APPLICABLE,
            "A provision job was queued; the training job starts when it " +
                "finishes."),
        FailureCodeInfo(DOWNLOAD_FAILED, RetryPolicy.YES,
            "Check the network and retry; setup resumes at the failed step."),
        FailureCodeInfo(PYTHON_INSTALL_FAILED, RetryPolicy.YES,
            "Retry `seldaro train setup`; it resumes at the failed step."),
        FailureCodeInfo(VENV_CREATE_FAILED, RetryPolicy.YES,
            "Free disk space on the training root and retry setup."),
        FailureCodeInfo(LOCK_SYNC_FAILED, RetryPolicy.YES,
            "Retry setup (network errors are transient); the stderr tail " +
                "names the package that failed."),
        FailureCodeInfo(LLAMA_FETCH_FAILED, RetryPolicy.YES,
            "Retry setup; the llama.cpp download resumes."),
        FailureCodeInfo(INTEGRITY_MISMATCH, RetryPolicy.NO,
            "The pinned SHA-256 does not match the download: the pin is wrong. " +
                "Report it — this is never retried."),
        FailureCodeInfo(CUDA_INSTALL_IS_CPU, RetryPolicy.NO,
            "The CUDA profile installed a CPU-only torch (wrong wheel index). " +
                "Re-run `seldaro train setup`."),
        FailureCodeInfo(LLAMA_RUNTIME_MISSING, RetryPolicy.NO,
            "llama.cpp cannot see the expected device. On the GX10 run " +
                "`seldaro train setup --build-llama-cpp`; elsewhere reinstall " +
                "the inference runtime."),
        FailureCodeInfo(CONVERT_RUNTIME_FAILED, RetryPolicy.YES,
            "Retry setup; the converter environment is rebuilt."),
        FailureCodeInfo(BUNDLE_CORRUPT, RetryPolicy.NO,
            "The bundled trainer failed its hash check. Reinstall Seldaro AI, " +
                "or clear SELDARO_TRAINER_SRC."),
        FailureCodeInfo(PATH_TOO_LONG, RetryPolicy.NOT_APPLICABLE,
            "Enable Windows long paths, or set SELDARO_TRAINING_DIR to a " +
                "short ASCII path."),
        warning(TRAINING_ROOT_RELOCATED,
            "The training root moved to a short path because long paths are " +
                "disabled."),
        FailureCodeInfo(SPEC_INVALID, RetryPolicy.NOT_APPLICABLE,
            "Fix the issues listed (each has a path, a code and usually a " +
                "hint), then submit again.", httpStatus = 400),
        FailureCodeInfo(EXPORT_SPEC_INVALID, RetryPolicy.NO,
            "The owner wrote an invalid export.json — this is an app defect; " +
                "report it with the issues."),
        FailureCodeInfo(DATASET_INVALID, RetryPolicy.NOT_APPLICABLE,
            "Fix the listed lines of the dataset and add it again.",
            httpStatus = 422),
        FailureCodeInfo(CHAT_TEMPLATE_MISSING, RetryPolicy.NOT_APPLICABLE,
            "Pick a base with a chat template or set dataset.chat_template."),
        FailureCodeInfo(PATH_NOT_FOUND_ON_HOST, RetryPolicy.NOT_APPLICABLE,
            "Paths in a spec are paths on the host that trains. Upload the " +
                "file with `seldaro dataset add`."),
        FailureCodeInfo(PATH_NOT_ALLOWED, RetryPolicy.NOT_APPLICABLE,
            "The path is outside the host's allowed roots. Move the file, or " +
                "add the directory to training_allowed_roots on the host.",
            httpStatus = 403),
        FailureCodeInfo(DATASET_HASH_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The file's SHA-256 differs from the one declared; re-upload the file.",
            httpStatus = 409),
        FailureCodeInfo(DATASET_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No dataset with that id exists on this host; list them with " +
                "`seldaro dataset list`.",
            httpStatus = 404),
        FailureCodeInfo(UPLOAD_TOO_LARGE, RetryPolicy.NOT_APPLICABLE,
            "The upload exceeds the host's cap; copy large data with rsync " +
                "and register it by path.",
            httpStatus = 413),
        FailureCodeInfo(UPLOAD_HASH_REQUIRED, RetryPolicy.NOT_APPLICABLE,
            "Pass the file's SHA-256 with the upload (the CLI and the wizard " +
                "compute it while reading the file)."),
        FailureCodeInfo(BASE_GATED, RetryPolicy.YES,
            "The base is gated: accept its licence on Hugging Face and add " +
                "HUGGINGFACE_TOKEN to the host's env file, or set the token in " +
                "the wizard."),
        FailureCodeInfo(BASE_NOT_FOUND, RetryPolicy.YES,
            "Check the repo id and revision, then retry."),
        FailureCodeInfo(REMOTE_CODE_REFUSED, RetryPolicy.NO,
            "The base needs remote code (config.json auto_map), which v1 refuses."),
        FailureCodeInfo(BASE_INCOMPLETE, RetryPolicy.NO,
            "The base directory is missing the listed shards."),
        FailureCodeInfo(PICKLE_WEIGHTS_REFUSED, RetryPolicy.NO,
            "Pickle weights are refused; use a safetensors checkpoint."),
        FailureCodeInfo(GGUF_NOT_TRAINABLE, RetryPolicy.NO,
            "GGUF files are not trainable bases in v1; train the HF checkpoint " +
                "the GGUF was made from."),
        FailureCodeInfo(REGISTRY_RECORD_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No registry record with that id exists on this host.", httpStatus = 404),
        FailureCodeInfo(REGISTRY_KIND_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The registry record has the wrong kind for this use (e.g. a GGUF " +
                "where merged_hf is needed).",
            httpStatus = 409),
        FailureCodeInfo(INSUFFICIENT_DISK, RetryPolicy.YES,
            "Free the bytes shown on the training root, then retry."),
        FailureCodeInfo(DISK_FULL, RetryPolicy.YES,
            "Free disk space and resume; the last checkpoint keeps progress."),
        FailureCodeInfo(INSUFFICIENT_MEMORY, RetryPolicy.YES,
            "Use QLoRA, a smaller batch or a shorter max_seq_len, or free " +
                "memory and retry."),
        FailureCodeInfo(GPU_BUSY, RetryPolicy.YES,
            "Another job holds the host GPU lease (see the holder); retry when it ends."),
        FailureCodeInfo(CAPABILITY_UNMET, RetryPolicy.NO,
            "This host cannot run that method on that backend; see the reason."),
        FailureCodeInfo(BACKEND_UNAVAILABLE, RetryPolicy.NO,
            "The backend is not available on this host; see the capability report."),
        FailureCodeInfo(BACKEND_MISMATCH, RetryPolicy.NO,
            "The runner reported a different backend than the one resolved; " +
                "run `seldaro train doctor --refresh`."),
        FailureCodeInfo(OOM, RetryPolicy.YES,
            "Resume with a smaller batch (batch ÷2 with grad-accum ×2 keeps " +
                "the effective batch; a warm start), use QLoRA, or shorten max_seq_len."),
        FailureCodeInfo(KILLED_BY_OS, RetryPolicy.YES,
            "The kernel killed the trainer (memory); the guard is the watchdog " +
                "— lower memory_limit_bytes or the footprint, then resume."),
        FailureCodeInfo(RESOURCE_EXHAUSTED, RetryPolicy.YES,
            "The memory watchdog stopped the run at a checkpoint; lower the " +
                "footprint or free memory, then resume."),
        FailureCodeInfo(NONFINITE_LOSS, RetryPolicy.YES,
            "Lower the learning rate and check the data, then resume."),
        FailureCodeInfo(STALLED, RetryPolicy.WITH_CHECKPOINT,
            "The job stopped advancing; the stderr tail names the phase. " +
                "Resume from the last checkpoint."),
        FailureCodeInfo(HELLO_TIMEOUT, RetryPolicy.YES,
            "The trainer did not start in time; retry (re-extracts the bundle)."),
        FailureCodeInfo(PROTOCOL_MISMATCH, RetryPolicy.NO,
            "The trainer speaks a different protocol; clear the " +
                "SELDARO_TRAINER_SRC dev override."),
        FailureCodeInfo(SPAWN_FAILED, RetryPolicy.YES,
            "The trainer could not be started; retry, or re-run setup."),
        FailureCodeInfo(TRAINER_CRASHED, RetryPolicy.WITH_CHECKPOINT,
            "The trainer exited without finishing; the last stderr lines say why."),
        FailureCodeInfo(SUPERVISOR_LOST, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; else $RESUME_REMEDY."),
        FailureCodeInfo(OWNER_SHUTDOWN, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; else $RESUME_REMEDY."),
        FailureCodeInfo(SIGNAL_STOP, RetryPolicy.YES,
            "Resumes automatically when the app or `seldaro serve` starts; else $RESUME_REMEDY."),
        FailureCodeInfo(STOP_REQUESTED, RetryPolicy.WITH_CHECKPOINT,
            "The run was stopped on request; resume it to continue from its checkpoint."),
        FailureCodeInfo(CANCEL_ESCALATED, RetryPolicy.NOT_APPLICABLE,
            "The trainer did not stop in time and was killed.", CodeSeverity.WARNING),
        FailureCodeInfo(EXPORT_MERGE_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; use Retry export."),
        FailureCodeInfo(GGUF_CONVERT_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; the log names the unsupported arch. Retry export."),
        FailureCodeInfo(QUANTIZE_FAILED, RetryPolicy.YES,
            "Training artifacts are kept; use Retry export."),
        FailureCodeInfo(GGUF_VERIFY_FAILED, RetryPolicy.YES,
            "Verification failed (the check and numbers are listed); use Retry export."),
        FailureCodeInfo(GGUF_TOKENIZER_MISMATCH, RetryPolicy.YES,
            "The GGUF tokenizer, template or EOS differs from the HF tokenizer; use Retry export."),
        FailureCodeInfo(EVAL_GATE_FAILED, RetryPolicy.NO,
            "The eval gate failed (eval vs baseline shown); artifacts are registered as gate-failed."),
        FailureCodeInfo(REGISTER_FAILED, RetryPolicy.YES,
            "Artifacts are untouched; use Retry registration."),
        FailureCodeInfo(DELETE_FAILED_FILE_IN_USE, RetryPolicy.YES,
            "Windows holds the file open: unload the model in chat first, then retry.",
            httpStatus = 409),
        FailureCodeInfo(TRAINING_UNAVAILABLE, RetryPolicy.NOT_APPLICABLE,
            "Training needs the desktop runtime or a remote training target.",
            httpStatus = 503),
        FailureCodeInfo(TRAINING_OWNER_ELSEWHERE, RetryPolicy.NOT_APPLICABLE,
            "Another process owns training on this host (pid and command " +
                "named); wait for it or cancel its job.",
            httpStatus = 409),
        FailureCodeInfo(NO_TRAINING_OWNER, RetryPolicy.NOT_APPLICABLE,
            "Use `seldaro train run [--resume <job>]`, start the app, or run " +
                "`seldaro serve`.",
            httpStatus = 409),
        FailureCodeInfo(NOT_RETRYABLE, RetryPolicy.NOT_APPLICABLE,
            "This job cannot be retried that way; use `seldaro train resume` " +
                "or start a new job.",
            httpStatus = 409),
        FailureCodeInfo(JOB_NOT_SETTLED, RetryPolicy.NOT_APPLICABLE,
            "The job is still moving; wait for it to settle or cancel it first.",
            httpStatus = 409),
        FailureCodeInfo(JOB_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No job with that id exists on this host.", httpStatus = 404),
        FailureCodeInfo(COMPARE_TARGET_MISSING, RetryPolicy.NOT_APPLICABLE,
            "Pass compare_to, or convert the base first (`seldaro model convert`).",
            httpStatus = 422),
        FailureCodeInfo(DATASET_FORMAT_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "Compose datasets of one format.", httpStatus = 409),
        FailureCodeInfo(FEEDBACK_EMPTY, RetryPolicy.NOT_APPLICABLE,
            "Rate some outputs first.", httpStatus = 422),
        FailureCodeInfo(MLX_DIR_NOT_IMPORTABLE, RetryPolicy.NOT_APPLICABLE,
            "Import the original HF checkpoint; the trainer builds its own MLX copy.",
            httpStatus = 422),
        FailureCodeInfo(HOST_ONLY_SETTING, RetryPolicy.NOT_APPLICABLE,
            "Change it on the host (`seldaro config set … --local`).",
            httpStatus = 403),
        FailureCodeInfo(IDEMPOTENCY_CONFLICT, RetryPolicy.NOT_APPLICABLE,
            "The idempotency key was used for a different spec; use a new key.",
            httpStatus = 409),
        FailureCodeInfo(RESUME_ENV_MISMATCH, RetryPolicy.NOT_APPLICABLE,
            "The spec, data, base revision or runtime changed; start a new " +
                "job with lineage.parent_job.",
            httpStatus = 409),
        FailureCodeInfo(PEER_NOT_OWNER, RetryPolicy.NOT_APPLICABLE,
            "Connect as the service's user (or disable the guard knowingly " +
                "with SELDARO_PEER_UID_CHECK=off).", httpStatus = 403),
        FailureCodeInfo(PEER_UNVERIFIABLE, RetryPolicy.NOT_APPLICABLE,
            "The connection's socket was not found in /proc/net/tcp{,6}; " +
                "report it with the logged ports.", httpStatus = 403),
        FailureCodeInfo(INTERNAL_ILLEGAL_TRANSITION, RetryPolicy.NOT_APPLICABLE,
            "The job received a signal its state does not allow; this is an " +
                "app defect — report it with the job log.", httpStatus = 409),
        FailureCodeInfo(JOB_CANCELLED, RetryPolicy.NOT_APPLICABLE,
            "The job was cancelled; resume with `seldaro train run --resume " +
                "<job>` or the Resume button if it has a checkpoint."),
        FailureCodeInfo(JOB_INTERRUPTED, RetryPolicy.NOT_APPLICABLE,
            "Paused: it resumes when the app or `seldaro serve` starts, or " +
                "resume with `seldaro train run --resume <job>` or the Resume button."),
        FailureCodeInfo(NOT_AUTHENTICATED, RetryPolicy.NOT_APPLICABLE,
            "The host refused this client's credential; re-add the target " +
                "(a new credential is minted).", httpStatus = 401),
        FailureCodeInfo(REMOTE_UNREACHABLE, RetryPolicy.YES,
            "Check the SSH tunnel and that the app or `seldaro serve` runs on the target."),
        FailureCodeInfo(REMOTE_PROTOCOL_ERROR, RetryPolicy.NOT_APPLICABLE,
            "The target answered in an unexpected shape; update Seldaro AI on both ends."),
        FailureCodeInfo(FILE_MISSING, RetryPolicy.NOT_APPLICABLE,
            "The model file is gone; use Locate… to point at it again."),
        FailureCodeInfo(FILE_CHANGED, RetryPolicy.NOT_APPLICABLE,
            "The referenced file changed on disk; Re-hash it to load it again."),
        FailureCodeInfo(ARCH_UNSUPPORTED, RetryPolicy.NOT_APPLICABLE,
            "No installed runtime supports this architecture; install the " +
                "inference runtime or update the app."),
        FailureCodeInfo(INFERENCE_RUNTIME_MISSING, RetryPolicy.NOT_APPLICABLE,
            "This model needs the llama.cpp inference runtime; install it " +
                "from the Model Library."),
        FailureCodeInfo(MEMORY_BUDGET_EXCEEDED, RetryPolicy.YES,
            "Not enough memory next to the running training job; wait for it " +
                "or pick a smaller model."),
        FailureCodeInfo(MODEL_IN_USE, RetryPolicy.YES,
            "The model is loaded (holder named); unload it in chat first.",
            httpStatus = 409),
        FailureCodeInfo(MODEL_NOT_FOUND, RetryPolicy.NOT_APPLICABLE,
            "No model with that id is registered.", httpStatus = 404),
        FailureCodeInfo(ADAPTER_NOT_MODEL, RetryPolicy.NOT_APPLICABLE,
            "That file is an adapter; load it together with its base."),
        FailureCodeInfo(NATIVE_LIBRARY_MISSING, RetryPolicy.NOT_APPLICABLE,
            "A GPU/driver library is missing; reinstall the inference runtime."),
        FailureCodeInfo(OUT_OF_MEMORY, RetryPolicy.YES,
            "The model does not fit in memory; free memory or pick a smaller quant."),
        warning(BAD_EVENT_LINE, "A runner line was not valid v1 JSON; it is kept in the log."),
        warning(EVENT_GAP, "Runner events were missing (rseq gap); the log notes where."),
        warning(STRAY_OUTPUT, "The runner wrote unexpected output; see Logs."),
        warning(GPU_LEASE_NOT_SHARED,
            "The host-wide GPU lease is not shared across users: sudo chmod " +
                "0666 /var/tmp/seldaro-gpu.lock /var/tmp/seldaro-gpu.lock.json"),
        warning(CI_RUNNERS_SHARE_HOST,
            "CI runners share this host's memory; raise " +
                "SELDARO_TRAINING_MEMORY_RESERVE_BYTES or pause runners during long jobs."),
        warning(PARITY_REFERENCE_UNAVAILABLE,
            "Parity needs a provisioned training profile or a smaller model; " +
                "verification is recorded as skipped."),
        warning(PARITY_INSUFFICIENT_TEXT,
            "Too little text to measure parity; verification is recorded as skipped."),
        warning(RUNNER_UNRESPONSIVE, "No heartbeat from the trainer for 2 minutes."),
        warning(SIDECAR_UNLOADED_FOR_TRAINING,
            "The chat model was unloaded to fit the training job in memory."),
        warning(EOS_NEVER_EMITTED,
            "The exported model never ended a reply with EOS in the smoke test."),
        warning(NON_ASCII_PATH,
            "A non-ASCII path was handed to llama.cpp; native file handling " +
                "there is unverified."),
    ).associateBy { it.code }

    /** Codes that mark a job as interrupted rather than failed; matched by
     *  code, not by remedy text. */
    val INTERRUPTING_CODES: Set<String> = setOf(SUPERVISOR_LOST, SIGNAL_STOP)

    /**
     * Only the code and remedy vary: the policy is always NOT_APPLICABLE, the severity WARNING,
     * and no httpStatus is passed.
     */
    private fun warning(code: String, remedy: String) =
        FailureCodeInfo(code, RetryPolicy.NOT_APPLICABLE, remedy, severity = CodeSeverity.WARNING)

    /**
     * Never returns null: a registered code gets its shared entry from ALL, anything else a new
     * entry built on each call with WITH_CHECKPOINT and a generic job-log remedy, keeping the
     * unknown code as given. That fallback is not added to ALL and passes no httpStatus or
     * severity, so those take FailureCodeInfo's defaults. Example: info("disk_full") returns the
     * registered YES entry, while info("xyz") returns the fallback.
     */
    fun info(code: String): FailureCodeInfo =
        ALL[code] ?: FailureCodeInfo(
            code,
            RetryPolicy.WITH_CHECKPOINT,
            "See the job log for details.",
        )

    /**
     * Always yields a string because info always yields an entry; for an unregistered code it is
     * the generic job-log text.
     */
    fun remedy(code: String): String = info(code).remedy

    /**
     * Retryability is a function of the code and of whether a checkpoint
     * exists; unknown codes are retryable only with a checkpoint.
     */
    fun retryable(code: String, hasCheckpoint: Boolean): Boolean =
        info(code).retryable(hasCheckpoint)

    /**
     * Builds a [JobFailure] whose retryability and default remedy derive
     * from the code registry; the message defaults to the code with
     * underscores replaced by spaces.
     */
    fun failure(
        code: String,
        message: String? = null,
        hasCheckpoint: Boolean = false,
        hint: String? = null,
        checkpoint: String? = null,
    ): JobFailure {
        // Retryability comes from the registry via info, so for a WITH_CHECKPOINT or unregistered
        // code the hasCheckpoint argument decides it; its default of false means callers must pass
        // it to get a checkpoint-based retry.
        val canRetry = retryable(code, hasCheckpoint)
        // Arguments are positional: code, message, the retry flag, a flag true only when a retry
        // is allowed and a checkpoint exists, hint, then checkpoint; reordering JobFailure's
        // parameters would silently swap the booleans or the strings. Example:
        // failure("disk_full") gives the message "disk full" and the DISK_FULL remedy as hint,
        // while a non-null message or hint replaces the derived one.
        return JobFailure(
            code,
            message ?: code.replace('_', ' '),
            canRetry,
            canRetry && hasCheckpoint,
            hint ?: remedy(code),
            checkpoint,
        )
    }

    /**
     * Decides by string shape alone, not by the registry's retry policy: null is false,
     * GGUF_NOT_TRAINABLE is excluded despite its gguf_ prefix, and otherwise any code starting
     * with export_ or gguf_, plus QUANTIZE_FAILED by name, is true. Examples: "gguf_verify_failed"
     * and "quantize_failed" give true, "register_failed" false. A new code given one of these
     * prefixes becomes export-retryable with no change here.
     */
    fun isExportRetryable(code: String?): Boolean = code != null &&
        code != GGUF_NOT_TRAINABLE &&
        (code.startsWith("export_") || code.startsWith("gguf_") || code == QUANTIZE_FAILED)

    /**
     * The retry action for a terminal failure code: retry registration,
     * retry export, or none.
     */
    fun retryActionFor(code: String?): ResumeAction? = when {
        // Checked first and by equality; register_failed has neither export prefix, so swapping
        // the two branches would not change any result.
        code == REGISTER_FAILED -> ResumeAction.RETRY_REGISTRATION
        // Any code isExportRetryable accepts maps to RETRY_EXPORT; everything else, including
        // null, EVAL_GATE_FAILED and non-export codes whose registry policy is YES, such as
        // DISK_FULL, yields null.
        isExportRetryable(code) -> ResumeAction.RETRY_EXPORT
        else -> null
    }
}
