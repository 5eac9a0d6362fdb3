package com.taldarix.nightfront.update

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Inspects a downloaded file's Authenticode signature (Windows only) by invoking the absolute path of
 * Windows PowerShell.
 *
 * The script is FIXED — only the absolute path of `powershell.exe` and the flags vary. The downloaded
 * file's path reaches PowerShell exclusively through the `NIGHTFRONT_UPDATE_FILE` environment variable
 * (read as `$env:NIGHTFRONT_UPDATE_FILE`), never by interpolating it into [COMMAND], so a hostile path
 * string cannot escape the quoting and inject commands. The run is bounded to 60 seconds. The
 * verifier only REPORTS what PowerShell observed ([SignatureInfo]).
 */
object AuthenticodeVerifier : SignatureVerifier {
    /**
     * The fixed command PowerShell executes. It reads the file path from the inherited
     * `NIGHTFRONT_UPDATE_FILE` variable and prints only a fixed set of `KEY=VALUE` lines: the status,
     * the signer's subject and issuer, and one `EKU=` line per enhanced key usage OID.
     */
    private const val COMMAND: String =
        "\$s = Get-AuthenticodeSignature -LiteralPath \$env:NIGHTFRONT_UPDATE_FILE; " +
            "Write-Output ('STATUS=' + \$s.Status); " +
            "if (\$s.SignerCertificate) { " +
            "Write-Output ('SUBJECT=' + \$s.SignerCertificate.Subject); " +
            "Write-Output ('ISSUER=' + \$s.SignerCertificate.Issuer); " +
            "foreach (\$x in \$s.SignerCertificate.Extensions) { " +
            "if (\$x -is [System.Security.Cryptography.X509Certificates.X509EnhancedKeyUsageExtension]) { " +
            "foreach (\$o in \$x.EnhancedKeyUsages) { Write-Output ('EKU=' + \$o.Value) } } } }"

    /**
     * Builds the absolute Windows PowerShell path from [systemRoot] (`SystemRoot`, e.g. `C:\Windows`),
     * falling back to that default when absent or blank. Pure.
     */
    fun buildPowerShellPath(systemRoot: String?): String {
        // Same normalisation as the msiexec path: a trailing "\" or "/" is dropped, and blank
        // falls back to "C:\Windows".
        val root = systemRoot?.trim()?.trimEnd('\\', '/')?.takeIf { it.isNotEmpty() } ?: "C:\\Windows"
        return "$root\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"
    }

    /**
     * Builds argv for invoking [COMMAND] with the PowerShell path as the first argv element (no shell).
     * [COMMAND] is a fixed string; no user text is interpolated. Pure.
     */
    fun buildVerifyScript(systemRoot: String? = System.getenv("SystemRoot")): List<String> =
        listOf(buildPowerShellPath(systemRoot), "-NoProfile", "-NonInteractive", "-Command", COMMAND)

    /**
     * Parses PowerShell's fixed `KEY=VALUE` output into a [SignatureInfo], or null when no
     * `STATUS=` line is present. Lines are trimmed; only the first `STATUS`/`SUBJECT`/`ISSUER` line is
     * kept. Every `EKU=` line's trimmed value is collected in order; the list is null when there is none.
     * Pure.
     */
    fun parseSignatureOutput(output: String): SignatureInfo? {
        // String.lineSequence can be iterated again, so each lookup below rescans every line from
        // the start.
        val lines = output.lineSequence().map { it.trim() }
        // Without a STATUS line there is no result. verify turns that null into an IOException.
        val status = lines.firstOrNull { it.startsWith("STATUS=") }?.removePrefix("STATUS=") ?: return null
        val subject = lines.firstOrNull { it.startsWith("SUBJECT=") }?.removePrefix("SUBJECT=")
        val issuer = lines.firstOrNull { it.startsWith("ISSUER=") }?.removePrefix("ISSUER=")
        // A second trim is needed because the prefix removal can leave spaces, e.g. "EKU=  x"
        // yields "x".
        val ekus = lines.filter { it.startsWith("EKU=") }.map { it.removePrefix("EKU=").trim() }.toList()
        // An empty list becomes null, so "no key usages" is always represented by null, never by
        // an empty list.
        return SignatureInfo(status, subject, issuer, ekus.takeIf { it.isNotEmpty() })
    }

    override fun verify(file: Path): SignatureInfo {
        val process =
            ProcessBuilder(buildVerifyScript()).apply {
                // The path travels only through the child's environment, which keeps COMMAND
                // byte-for-byte fixed whatever the file is named.
                environment()["NIGHTFRONT_UPDATE_FILE"] = file.toAbsolutePath().toString()
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
        try {
            // Closing stdin gives PowerShell end-of-input at once, so it cannot sit waiting for
            // console input until the timeout.
            process.outputStream.close()
            if (!process.waitFor(60L, TimeUnit.SECONDS)) {
                throw IOException("PowerShell did not answer in 60s")
            }
            // Output is read only after a successful wait and decoded as UTF-8.
            val output = String(process.inputStream.readBytes(), Charsets.UTF_8)
            return parseSignatureOutput(output) ?: throw IOException("PowerShell gave no signature status")
        } finally {
            // Runs on timeout, parse failure and success alike. A child that is still alive is
            // killed; for one that already exited this has no effect.
            process.destroyForcibly()
        }
    }
}
