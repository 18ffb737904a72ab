/*
 * Test fixtures for the indexer tests. makeSampleRepo writes a small Kotlin, Python and Markdown
 * project and commits it twice with git. git runs the git command line with a fixed identity and
 * default branch. openRepository points seldaro.home at a given folder and opens the database the
 * way the program does. Callers of openRepository must close the returned driver and clear
 * seldaro.home afterwards.
 */
package com.seldaro.ai.indexer

import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import java.io.File

/** A small repository in several languages with a git history of two commits. */
internal fun makeSampleRepo(root: File): File {
    val repo = File(root, "sample").apply { mkdirs() }
    // Parent folders are created first, so any nested relative path can be written.
    fun write(path: String, text: String) = File(repo, path).apply { parentFile.mkdirs(); writeText(text) }
    // trimIndent strips the source indentation, and the trailing newline is added so every file
    // ends with one.
    write("src/Shape.kt", """
        package demo

        interface Shape {
            fun area(): Double
        }

        class Circle(val r: Double) : Shape {
            override fun area(): Double {
                return square(r) * 3.14
            }
        }

        fun square(x: Double): Double = x * x

        fun unusedHelper(): Int = 42
    """.trimIndent() + "\n")
    write("src/Main.kt", """
        package demo

        import demo.Circle

        fun main() {
            val c = Circle(2.0)
            println(c.area())
        }
    """.trimIndent() + "\n")
    write("py/util.py", "def greet(name):\n    return \"hello \" + name\n")
    write("py/app.py", "from util import greet\n\n\ndef run():\n    return greet(\"world\")\n")
    write("README.md", "# Sample\n\nA tiny repository about circles and salutations.\n")
    git(repo, "init", "-q")
    git(repo, "add", ".")
    git(repo, "commit", "-q", "-m", "First commit")
    // The second commit changes only Main.kt, with 2.0 becoming 3.0, which gives the git tests a
    // one-line blame difference and a two-commit hotspot.
    write("src/Main.kt", File(repo, "src/Main.kt").readText().replace("2.0", "3.0"))
    git(repo, "commit", "-q", "-am", "Bigger circle")
    return repo
}

internal fun git(dir: File, vararg args: String) {
    // The -c options give every call the same author and default branch, without relying on any
    // git configuration on the machine.
    val p = ProcessBuilder(listOf("git", "-c", "user.name=Ada", "-c", "user.email=ada@example.com", "-c", "init.defaultBranch=main") + args)
        .directory(dir).redirectErrorStream(true).start()
    // stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot stall
    // git, and the failure message carries all of its output.
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "git ${args.toList()} failed: $out" }
}

/** Opens index.db under [home] as the program does: factory, registry, database, repository. */
internal fun openRepository(home: File): Pair<SqlDriver, AppDataRepositoryImpl> {
    // The property is process-wide and is read when the driver is created, so it must be set first
    // and cleared by the caller.
    System.setProperty("seldaro.home", home.absolutePath)
    val driver = DatabaseDriverFactory().createDriver()
    // The driver is registered before the repository is built on it.
    SqlDriverRegistry.setDriver(driver)
    return driver to AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
}
