package com.seldaro.ai.common

import com.seldaro.ai.SeldaroAiIdentity

object Constants {
    const val APP_NAME = "Example Assistant"

    /**
     * This uses a getter rather than const, so it reads the identity value on each access and
     * cannot be used where a compile-time constant is required.
     */
    val APP_VERSION: String
        get() = SeldaroAiIdentity.VERSION_NAME

    /**
     * MCP_HTTP_PORT is defined as the next port up.
     */
    const val LOCAL_API_PORT = 19280
    const val SELDARO_API_BASE = "https://api.vendor.example"
    const val TERMS_URL = "https://app.vendor.example/terms"
    const val PRIVACY_URL = "https://app.vendor.example/privacy"

    /**
     * This is 1000 × 1024 bytes, slightly below 1 MiB (1_048_576).
     */
    const val MAX_FILE_SIZE_BYTES = 1_024_000
    /** Local MCP HTTP port (next to `LOCAL_API_PORT`). */
    const val MCP_HTTP_PORT = 19281
    /** Public download page; keeps the trailing `/`. */
    const val DOWNLOAD_URL = "https://app.vendor.example/download/"
    const val BILLING_URL = "https://billing.vendor.example"

    /** File extensions treated as supported source / text files. */
    val supportedExtensions: Set<String> = setOf(
        // JVM / Android / desktop
        "kt", "kts", "swift", "java", "scala", "sc", "groovy",
        // Scripting
        "py", "pyw", "pyi", "js", "jsx", "ts", "tsx", "mjs", "cjs",
        // Systems
        "go", "rs", "c", "h", "cpp", "hpp", "cc", "cxx", "hxx",
        "m", "mm", "cs",
        // Ruby / PHP
        "rb", "rake", "gemspec", "php",
        // Mobile / scripting / functional
        "dart", "lua", "r", "sh", "bash", "zsh", "fish",
        "ex", "exs", "erl", "hrl", "hs", "lhs",
        "zig", "nim", "nimble", "v", "jl",
        "pl", "pm",
        "clj", "cljs", "cljc", "edn", "fs", "fsx", "fsi",
        "ml", "mli",
        // Build / config
        "xml", "json", "yaml", "yml", "toml", "properties",
        "gradle", "plist", "xcconfig", "ini", "cfg", "conf", "tf", "hcl", "nix",
        // Web / docs
        "html", "css", "scss", "less", "vue", "svelte", "astro",
        "md", "txt", "rst", "adoc", "sql",
        // API / infra / misc
        "cmake", "makefile", "mk", "bazel", "bzl",
        "proto", "graphql", "gql", "thrift", "avsc",
        "dockerfile", "env", "editorconfig", "wat", "wast"
    )

    /**
     * Extension-less filenames (matched case-insensitively) that are still
     * treated as supported files (Dockerfile, Makefile, Containerfile,
     * Rakefile, etc.).
     */
    val supportedFilenames: Set<String> = setOf(
        "dockerfile", "containerfile", "makefile", "gnumakefile",
        "cmakelists.txt", "rakefile", "gemfile", "podfile", "vagrantfile",
        "brewfile", "justfile", "procfile"
    )

    /** Directories skipped during recursive scans. */
    val ignoredDirectories: Set<String> = setOf(
        ".git", ".svn", ".hg", ".gradle", ".idea", ".vscode", ".fleet",
        ".build", ".swiftpm",
        "build", "Build", "out", "dist", "target",
        "node_modules", "vendor", "Pods",
        ".kotlin", ".konan", "DerivedData", ".DS_Store",
        "__pycache__", ".pytest_cache", ".mypy_cache",
        ".next", ".nuxt", ".cache", "coverage", ".nyc_output",
        "_build", "deps", ".stack-work", ".cabal",
        "zig-cache", "zig-out",
        ".terraform",
        "nimcache", ".elixir_ls"
    )

    /** Supported either by its exact filename or by its extension. */
    fun isSupportedFile(fileName: String): Boolean {
        // This check runs first because names like "Makefile" have no extension to match.
        if (isSupportedFilename(fileName)) return true
        // A name without a dot yields "", which is never in the set. Dotfiles use the part after
        // the dot, so ".env" counts as "env".
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in supportedExtensions
    }

    /**
     * This matches the whole string, so pass a bare file name; a path such as "dir/Makefile" never
     * matches.
     */
    fun isSupportedFilename(fileName: String): Boolean =
        fileName.lowercase() in supportedFilenames

    /**
     * Whether [path] is within the directory [dir]. When [dir] is blank
     * (or only slashes) everything qualifies. Backslashes are normalised to
     * forward slashes before comparing.
     */
    fun isPathUnder(path: String, dir: String): Boolean {
        val normPath = path.replace('\\', '/')
        val normDir = dir.replace('\\', '/').trimEnd('/')
        if (normDir.isEmpty()) return true
        // Trailing slashes are trimmed and a "/" is required after the prefix, so "src/" matches
        // "src/a.kt" but not "srcx/a.kt". The comparison is purely textual and case-sensitive.
        return normPath == normDir || normPath.startsWith("$normDir/")
    }

    /**
     * Map a filename to a language name. Mostly follows the extension;
     * known pseudo-filenames get mapped to their canonical language.
     */
    fun languageForFile(fileName: String): String {
        val lower = fileName.lowercase()
        // The whole name is checked before the extension, so "CMakeLists.txt" maps to cmake rather
        // than text. "justfile" and "procfile" are not listed here, so they fall through to an
        // empty extension and "text".
        val pseudoExt = when (lower) {
            "dockerfile", "containerfile" -> "dockerfile"
            "makefile", "gnumakefile" -> "makefile"
            "cmakelists.txt" -> "cmake"
            "rakefile", "gemfile", "podfile", "vagrantfile", "brewfile" -> "rb"
            else -> null
        }
        if (pseudoExt != null) return languageForExtension(pseudoExt)

        // The original casing is fine here because languageForExtension lowercases it.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return languageForExtension(ext)
    }

    /**
     * This lowercases again, so callers may pass raw extensions. Anything unknown, including "",
     * becomes "text". Return values must stay in step with the names in parsedLanguages.
     */
    fun languageForExtension(ext: String): String = when (ext.lowercase()) {
        // JVM / Apple / Android
        "kt", "kts" -> "kotlin"
        "swift" -> "swift"
        "java" -> "java"
        "scala", "sc" -> "scala"
        "groovy" -> "groovy"
        // Scripting
        "py", "pyw", "pyi" -> "python"
        "js", "mjs", "cjs", "jsx" -> "javascript"
        "ts", "tsx" -> "typescript"
        "rb", "rake", "gemspec" -> "ruby"
        "php" -> "php"
        "pl", "pm" -> "perl"
        "lua" -> "lua"
        // Web
        "html", "vue", "svelte", "astro" -> "html"
        "css" -> "css"
        "scss", "less" -> "css"
        // Systems / compiled
        "c", "h" -> "c"
        "cpp", "hpp", "cc", "cxx", "hxx" -> "cpp"
        "m", "mm" -> "objc"
        "cs" -> "csharp"
        "go" -> "go"
        "rs" -> "rust"
        "zig" -> "zig"
        "nim", "nimble" -> "nim"
        "v" -> "vlang"
        "jl" -> "julia"
        "r" -> "r"
        "dart" -> "dart"
        // Functional / concurrency
        "ex", "exs" -> "elixir"
        "erl", "hrl" -> "erlang"
        "hs", "lhs" -> "haskell"
        "clj", "cljs", "cljc", "edn" -> "clojure"
        "fs", "fsx", "fsi" -> "fsharp"
        "ml", "mli" -> "ocaml"
        // Shell
        "sh", "bash", "zsh", "fish" -> "shell"
        // Build / config / docs
        "xml", "plist" -> "xml"
        "json" -> "json"
        "yaml", "yml" -> "yaml"
        "toml" -> "toml"
        "properties", "ini", "cfg", "conf", "xcconfig" -> "properties"
        "gradle" -> "gradle"
        "md", "rst", "adoc" -> "markdown"
        "txt" -> "text"
        // Infra
        "tf", "hcl" -> "hcl"
        "nix" -> "nix"
        "dockerfile" -> "docker"
        "cmake", "mk" -> "make"
        "makefile" -> "make"
        "bazel", "bzl" -> "bazel"
        // API / data
        "proto" -> "protobuf"
        "graphql", "gql" -> "graphql"
        "thrift" -> "thrift"
        "avsc" -> "avro"
        "sql" -> "sql"
        // WASM
        "wat", "wast" -> "wasm"
        else -> "text"
    }

    /** Languages that are parsed structurally; others are matched by text only. */
    val parsedLanguages: Set<String> = setOf(
        "kotlin", "swift", "python", "javascript", "typescript", "java",
        "go", "rust", "c", "cpp", "objc", "ruby", "php", "csharp", "dart",
        "scala", "lua", "shell", "elixir", "haskell", "zig"
    )
}
