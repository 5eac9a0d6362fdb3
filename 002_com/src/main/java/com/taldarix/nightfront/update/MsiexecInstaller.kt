package com.taldarix.nightfront.update

import java.nio.file.Path

/**
 * Hands a downloaded `.msi` to Windows Installer.
 *
 * The program is the absolute path of `msiexec.exe` (resolved from `SystemRoot`) and the only
 * arguments are `/i` plus the downloaded file's absolute path — no shell and no script. The process
 * output is discarded and the process is never awaited.
 */
object MsiexecInstaller : PathHandler {
    /**
     * Builds the absolute `msiexec.exe` path from [systemRoot] (`SystemRoot`, e.g. `C:\Windows`),
     * falling back to that default when it is absent or blank. Pure.
     */
    fun buildMsiexecPath(systemRoot: String?): String {
        // Trims whitespace and trailing separators, so "C:\Windows\" gives
        // "C:\Windows\System32\msiexec.exe" with no doubled backslash; blank or absent means
        // "C:\Windows".
        val root = systemRoot?.trim()?.trimEnd('\\', '/')?.takeIf { it.isNotEmpty() } ?: "C:\\Windows"
        return "$root\\System32\\msiexec.exe"
    }

    /**
     * Builds argv `[msiexecPath, "/i", absoluteMsiPath]`. The target [file] is passed as one literal
     * argv element (no shell interpolation). Pure.
     */
    fun buildMsiArgs(
        file: Path,
        systemRoot: String? = System.getenv("SystemRoot"),
    ): List<String> = listOf(buildMsiexecPath(systemRoot), "/i", file.toAbsolutePath().toString())

    /**
     * The process is started and left to run. Discarded output means no pipe can fill and stall
     * Windows Installer.
     */
    override fun handle(file: Path) {
        ProcessBuilder(buildMsiArgs(file))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
