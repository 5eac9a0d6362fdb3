/*
 * Verifies through reflection that FileKit's native file-dialog bindings load and link on the
 * current host, and never shows a dialog. runCheck is the entry point. It creates the output
 * folder and runs collectPickerChecks. Both the success path and any thrown Throwable go through
 * finish, which prints the report, writes report.txt and returns 0 or 1. collectPickerChecks first
 * confirms that FileKit picked the engine matching os.name. It then runs the Windows COM and
 * graphics-canary steps only on Windows, the Foundation lookup only on macOS, and the D-Bus portal
 * checks on every host. Each check adds report lines and signals failure by throwing through the
 * private require, so the first failing step ends the run.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.version
import com.taldarix.nightfront.gpu.DeviceCanary
import com.taldarix.nightfront.gpu.DeviceState
import com.taldarix.nightfront.gpu.DxgiErrors
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * Checks FileKit's native dialog bindings on this host: class names, JNA
 * signatures and resolvable symbols are verified WITHOUT invoking any
 * showing method — nothing ever opens to the user.
 *
 * Writes a pass/fail report into the given folder and returns 1 on any
 * failure — with the exception and its stack trace in the report, not
 * just the message.
 */
object NativeDialogCheck {
    /**
     * Takes the first argument with the prefix, so "--check-native-dialogs=out" gives
     * Paths.get("out"). A missing argument or a blank value after the prefix yields null.
     */
    fun parseCheckPath(args: Array<String>): Path? =
        args.firstOrNull { it.startsWith("--check-native-dialogs=") }
            ?.removePrefix("--check-native-dialogs=")
            ?.takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }

    fun runCheck(out: Path): Int {
        val lines = mutableListOf(
            "NightFront $version native-dialog packaging check",
            "folder: ${out.toAbsolutePath()}",
        )
        // Catching Throwable rather than Exception means linkage errors from JNA or reflection
        // also reach the report and produce exit code 1.
        return try {
            Files.createDirectories(out)
            lines += collectPickerChecks(out)
            // "PASSED" is appended only after every check has returned without throwing.
            lines += "PASSED"
            finish(out, lines, 0)
        } catch (throwable: Throwable) {
            // The trace is rendered into a string so it lands in report.txt next to the one-line
            // "FAILED" summary.
            val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
            lines += "FAILED: $throwable"
            lines += trace.trimEnd()
            finish(out, lines, 1)
        }
    }

    /**
     * Prints before writing. runCatching swallows a failed write to report.txt, so the exit code
     * is still returned and the console copy remains.
     */
    private fun finish(out: Path, lines: MutableList<String>, code: Int): Int {
        // Joined with the platform separator plus a trailing one, so the file ends with a newline.
        val text = lines.joinToString(System.lineSeparator()) + System.lineSeparator()
        print(text)
        runCatching { Files.writeString(out.resolve("report.txt"), text) }
        return code
    }

    /** Runs every check relevant to this host; returns the report lines. */
    fun collectPickerChecks(folder: Path): List<String> {
        val lines = mutableListOf<String>()
        // Only substring tests on the lowercased name decide the host. Anything matching neither
        // "win" nor "mac" is treated as Linux.
        val os = System.getProperty("os.name").lowercase()

        lines += "JNA 5.19.1: pointer size ${Native.POINTER_SIZE}, " +
            "jnidispatch ${System.getProperty("jnidispatch.path") ?: "(path not reported)"}"

        // FileKit's own choice of picker must match this host.
        val picker = Class.forName("io.github.vinceglb.filekit.dialogs.platform.PlatformFilePicker")
            .getField("Companion").get(null).javaClass.getMethod("getCurrent").invoke(
                Class.forName("io.github.vinceglb.filekit.dialogs.platform.PlatformFilePicker")
                    .getField("Companion").get(null),
            )
        // Simple class names are compared, so the package FileKit's engines live in does not
        // matter.
        val expectedEngine = when {
            os.contains("win") -> "WindowsFilePicker"
            os.contains("mac") -> "MacOSFilePicker"
            else -> "LinuxFilePicker"
        }
        require(picker.javaClass.simpleName == expectedEngine) {
            "FileKit chose ${picker.javaClass.name}, not $expectedEngine"
        }
        lines += "FileKit picker: ${picker.javaClass.name}"

        // The COM and JAWT steps need Windows libraries, so other hosts get a "skipped" line
        // instead.
        lines += when {
            os.contains("win") -> checkWindowsBinding(folder)
            else -> listOf("Windows binding: skipped (not Windows)")
        }
        // Runs on every host, because it only inspects classes, service providers and runtime
        // modules and never opens a D-Bus connection.
        lines += checkPortalDbus()
        lines += if (os.contains("mac")) checkMacFoundation() else listOf("macOS binding: skipped (not macOS)")
        return lines
    }

    private fun checkWindowsBinding(folder: Path): List<String> {
        val lines = mutableListOf<String>()
        // Resolve a window's HWND through JAWT.
        var hwnd = 0L
        // invokeAndWait blocks until the frame work on the event thread finishes, so hwnd is
        // written before the require below reads it.
        SwingUtilities.invokeAndWait { hwnd = resolveWindowHandle() }
        require(hwnd != 0L) { "a window's HWND did not resolve (JAWT)" }
        lines += "parent window: HWND resolved through JAWT"

        // Initialize COM on a dedicated thread and drive FileKit's own
        // binding all the way to SetFolder with a real shell item,
        // releasing the dialog without ever calling Show().
        var error: Throwable? = null
        val steps = mutableListOf<String>()
        // A fresh thread keeps the CoInitializeEx/CoUninitialize pair confined to it, leaving the
        // caller's COM state untouched. A throwable is stored and rethrown on the calling thread.
        val comThread = Thread({
            try {
                steps += checkWindowsFileDialog(folder)
            } catch (t: Throwable) {
                error = t
            }
        }, "native-dialog-check-com")
        comThread.start()
        // Waits at most 60 000 ms. A thread still alive afterwards fails the check rather than
        // hanging the run.
        comThread.join(60_000)
        require(!comThread.isAlive) { "the COM steps did not finish within 60 s" }
        // Rethrows the COM thread's own exception, so the report shows its original type and stack
        // trace.
        error?.let { throw it }
        lines += steps
        lines += checkGraphicsCanary()
        return lines
    }

    /** Arms the graphics device canary, checks that its fresh device does
     *  not read removed, then releases it. A host where it can't arm reports
     *  [DeviceState.Unavailable] — without a cause that is not a failure of
     *  this check. */
    private fun checkGraphicsCanary(): String {
        val canary = DeviceCanary()
        // open() decides which of the three states below applies. The device-removed probe and
        // release happen only on the Armed path.
        val state = canary.open()
        return when (state) {
            is DeviceState.Armed -> {
                try {
                    val fresh = canary.freshDeviceRemovedCode()
                    require(fresh == null) {
                        "the canary's fresh device reads removed: ${fresh?.let { DxgiErrors.describeResult(it) }}"
                    }
                    "graphics device canary: armed on ${state.adapter}, device healthy, released"
                } finally {
                    // Release sits in finally, so the canary is freed even when the fresh device
                    // reads removed and require throws.
                    canary.release()
                }
            }
            is DeviceState.Failed -> error(
                "graphics device canary: ${state.step} ${DxgiErrors.describeResult(state.hr)}",
            )
            is DeviceState.Unavailable -> {
                val cause = state.cause
                // An Unavailable state with a cause fails the check. Without a cause it becomes a
                // report line and the check passes.
                if (cause != null) throw IllegalStateException("graphics device canary: ${state.why}", cause)
                "graphics device canary: unavailable here (${state.why})"
            }
        }
    }

    private fun checkWindowsFileDialog(folder: Path): List<String> {
        val lines = mutableListOf<String>()
        // COINIT_APARTMENTTHREADED | COINIT_DISABLE_OLE1DDE = 6.
        val init = Ole32.INSTANCE.CoInitializeEx(null, 6).toInt()
        // 0 is S_OK and 1 is S_FALSE, meaning COM was already initialized on this thread. Both
        // must be balanced by the CoUninitialize in the outer finally.
        require(init == 0 || init == 1) { "CoInitializeEx failed: 0x${init.toUInt().toString(16)}" }
        try {
            val companionClass =
                Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.IFileOpenDialog")
            val companion = companionClass.getField("Companion").get(null)
            // The CLSID and IID come from FileKit's own companion, so a renamed or stripped getter
            // fails here.
            val clsid = companion.javaClass.getMethod("getCLSID_FILEOPENDIALOG").invoke(companion) as Guid.GUID
            val iid = companion.javaClass.getMethod("getIID_IFILEOPENDIALOG").invoke(companion) as Guid.GUID

            val pointer = PointerByReference()
            val hr = Ole32.INSTANCE.CoCreateInstance(clsid, null, 0x07, iid, pointer).toInt()
            // A non-zero HRESULT means no dialog pointer was produced, so nothing below must run.
            require(hr == 0) { "CoCreateInstance(FileOpenDialog) failed: 0x${hr.toUInt().toString(16)}" }

            val dialogClass = Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.FileOpenDialog")
            // Wraps the raw interface pointer in FileKit's class. Every later COM call goes
            // through that class's methods.
            val dialog = dialogClass.getConstructor(Pointer::class.java).newInstance(pointer.value)
            try {
                // A first live COM method call on the dialog.
                val options = IntByReference()
                // invoke returns Any?, and requireHResult casts it to HRESULT before comparing
                // with 0.
                requireHResult(dialogClass.getMethod("GetOptions", IntByReference::class.java)
                    .invoke(dialog, options), "GetOptions")
                lines += "IFileOpenDialog created (FileKit's class), " +
                    "options 0x${options.value.toUInt().toString(16)}"

                // Build a COMDLG_FILTERSPEC through the binding's own
                // struct class and apply a filter through
                // FileOpenDialog.SetFileTypes.
                val specClass =
                    Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.ShTypes\$COMDLG_FILTERSPEC")
                val spec = specClass.getConstructor().newInstance()
                specClass.getField("pszName").set(spec, WString("*.json"))
                specClass.getField("pszSpec").set(spec, WString("*.json"))
                // Structure.size() reflects the JNA field layout. Two pointer fields give 16 bytes
                // with POINTER_SIZE 8, or 8 bytes with POINTER_SIZE 4.
                val structSize = specClass.getMethod("size").invoke(spec) as Int
                // sizeof(COMDLG_FILTERSPEC) is two pointers.
                require(structSize == 2 * Native.POINTER_SIZE) {
                    "COMDLG_FILTERSPEC is $structSize bytes, not two pointers (field names renamed?)"
                }
                // A one-element array typed as the spec class lets getMethod match SetFileTypes'
                // array parameter exactly.
                val specArray = java.lang.reflect.Array.newInstance(specClass, 1)
                java.lang.reflect.Array.set(specArray, 0, spec)
                val setFileTypes = dialogClass.getMethod(
                    "SetFileTypes",
                    Int::class.javaPrimitiveType,
                    specArray.javaClass,
                )
                // The count 1 matches the single-entry array built above.
                requireHResult(setFileTypes.invoke(dialog, 1, specArray), "SetFileTypes")
                lines += "COMDLG_FILTERSPEC: $structSize bytes, filter set"

                // Resolve the folder into a shell-item COM pointer through
                // FileKit's binding and hand it to SetFolder, with the
                // dialog still unshown and the item released at once.
                val shell32Class =
                    Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.Shell32")
                val shellCompanion = shell32Class.getField("Companion").get(null)
                // The Shell32 instance is fetched through its companion getter, the way FileKit
                // itself reaches it.
                val shell32 = shellCompanion.javaClass.getMethod("getINSTANCE").invoke(shellCompanion)
                val shellItemCompanion =
                    Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.IShellItem")
                        .getField("Companion")
                        .get(null)
                val iidShellItem =
                    shellItemCompanion.javaClass
                        .getMethod("getIID_ISHELLITEM")
                        .invoke(shellItemCompanion) as Guid.IID
                val itemPointer = PointerByReference()
                val shCreate = shell32Class.getMethod(
                    "SHCreateItemFromParsingName",
                    WString::class.java,
                    Pointer::class.java,
                    Guid.REFIID::class.java,
                    PointerByReference::class.java,
                )
                // Parses the absolute folder path. runCheck created that folder beforehand, so the
                // path exists when it is parsed.
                requireHResult(
                    shCreate.invoke(
                        shell32,
                        WString(folder.toAbsolutePath().toString()),
                        null,
                        Guid.REFIID(iidShellItem),
                        itemPointer,
                    ),
                    "SHCreateItemFromParsingName",
                )
                val shellItemClass =
                    Class.forName("io.github.vinceglb.filekit.dialogs.platform.windows.jna.ShellItem")
                // The ShellItem wrapper exists only so the item can be released through FileKit's
                // Release method.
                val shellItem = shellItemClass.getConstructor(Pointer::class.java).newInstance(itemPointer.value)
                try {
                    val setFolder = dialogClass.getMethod("SetFolder", Pointer::class.java)
                    // SetFolder receives the raw item pointer, not the wrapper object.
                    requireHResult(setFolder.invoke(dialog, itemPointer.value), "SetFolder")
                } finally {
                    // Release order is shell item, then dialog, then CoUninitialize. Every COM
                    // object is freed before the apartment is torn down, even if SetFolder fails.
                    shellItemClass.getMethod("Release").invoke(shellItem)
                }
                lines += "Shell32.SHCreateItemFromParsingName (FileKit's binding): shell item made, start folder set"
            } finally {
                dialogClass.getMethod("Release").invoke(dialog)
            }
        } finally {
            Ole32.INSTANCE.CoUninitialize()
        }
        // Show() is never invoked: it would block this check.
        lines += "COM: everything before Show, released (Show is never called)"
        return lines
    }

    private fun checkPortalDbus(): List<String> {
        val lines = mutableListOf<String>()
        // Interface name and method signature of FileKit's portal binding.
        val iface = Class.forName("io.github.vinceglb.filekit.dialogs.platform.xdg.FileChooserDbusInterface")
        // The annotation is found by class name and its value() is read reflectively. If the
        // annotation is absent this yields null and the require below fails.
        val ifaceName =
            iface.annotations
                .firstOrNull { it.annotationClass.java.name == "org.freedesktop.dbus.annotations.DBusInterfaceName" }
                ?.let { it.annotationClass.java.getMethod("value").invoke(it) as String }
        require(ifaceName == "org.freedesktop.portal.FileChooser") {
            "FileChooserDbusInterface's @DBusInterfaceName is $ifaceName (annotations kept?)"
        }
        // first() throws NoSuchElementException when no OpenFile method exists, which also fails
        // the check.
        val openFile = iface.methods.first { it.name == "OpenFile" }
        val params = openFile.genericParameterTypes
        // Marshalling can only derive the a{sv} part from a parameterized type. A raw third
        // parameter would yield a different signature or fail.
        require(params.size == 3 && params[2] is ParameterizedType) {
            "OpenFile's options parameter lost its generic type (${params.joinToString()}) " +
                "— keep the Signature attribute"
        }
        val marshal = Class.forName("org.freedesktop.dbus.Marshalling")
            .getMethod("getDBusType", Array<Type>::class.java)
        // Invoked statically with a null receiver. params goes in as one argument, matching
        // getDBusType's single Type[] parameter.
        val signature = marshal.invoke(null, params) as String
        // Two strings followed by a dictionary of string keys to variants.
        require(signature == "ssa{sv}") { "OpenFile marshals to $signature, not ssa{sv}" }
        lines += "portal: $ifaceName.OpenFile marshals to $signature"

        // FileKit's own availability probe must exist and return a real
        // boolean. The portal itself is never called here.
        val portal = Class.forName("io.github.vinceglb.filekit.dialogs.platform.xdg.XdgFilePickerPortal")
        // getConstructor throws NoSuchMethodException when the no-arg constructor is missing. The
        // portal is never instantiated.
        portal.getConstructor() // the no-arg constructor must exist
        val isAvailable = portal.getMethod("isAvailable")
        require(isAvailable.returnType == Boolean::class.javaPrimitiveType) {
            "XdgFilePickerPortal.isAvailable returns ${isAvailable.returnType}, not boolean"
        }
        lines += "portal: FileKit's probe ${portal.simpleName}.isAvailable() found (the no-portal guard's)"

        // ServiceLoader must find a native unix-socket D-Bus transport.
        val provider = Class.forName("org.freedesktop.dbus.spi.transport.ITransportProvider")
        // Provider.type() lists each provider's class without instantiating it, so no transport is
        // opened.
        val transports = ServiceLoader.load(provider, provider.classLoader).stream()
            .map { it.type().name }
            .toList()
        require(transports.any { it.endsWith("NativeTransportProvider") }) {
            "no native unix-socket D-Bus transport found by ServiceLoader ($transports)"
        }
        lines += "portal: D-Bus transports ${transports.joinToString()}"
        // The modules the portal's D-Bus connection needs must be in the
        // runtime's boot layer.
        for (module in listOf("jdk.security.auth", "jdk.net")) {
            // Checks the boot layer only. A module present in a child layer would not count.
            require(ModuleLayer.boot().findModule(module).isPresent) {
                "the runtime lacks $module, which the portal's D-Bus connection needs"
            }
        }
        lines += "portal: jdk.security.auth and jdk.net present (the D-Bus connection's modules)"
        return lines
    }

    private fun checkMacFoundation(): List<String> {
        val foundation = Class.forName("io.github.vinceglb.filekit.dialogs.platform.mac.foundation.Foundation")
        val instance = foundation.getField("INSTANCE").get(null)
        // getObjcClass returns a NativeLong class handle, and zero means the class was not found.
        val nsOpenPanel = foundation.getMethod("getObjcClass", String::class.java).invoke(instance, "NSOpenPanel")
        require(
            nsOpenPanel != null && (nsOpenPanel as NativeLong).toLong() != 0L,
        ) { "NSOpenPanel was not found through FileKit's Foundation binding" }
        return listOf("macOS: FileKit's Foundation binding found NSOpenPanel")
    }

    private fun requireHResult(hr: Any?, what: String) {
        val value = (hr as WinNT.HRESULT).toInt()
        // The negative HRESULT is shown unsigned: for example -2147024894 becomes 0x80070002. Only
        // exactly 0 passes.
        require(value == 0) { "$what failed: 0x${value.toUInt().toString(16)}" }
    }

    /**
     * Shadows Kotlin's require for every call in this object, throwing IllegalStateException
     * through error().
     */
    private fun require(ok: Boolean, lazyMessage: () -> String) {
        if (!ok) error(lazyMessage())
    }

    /** Resolves a temporary AWT window's HWND through JAWT and builds
     *  FileKit's dialog settings with `FileKitDialogParent.awt` on it. */
    private fun resolveWindowHandle(): Long {
        val frame = JFrame()
        try {
            // addNotify creates the native peer without showing the frame, so a window pointer
            // exists.
            frame.addNotify()
            val hwnd = Pointer.nativeValue(Native.getWindowPointer(frame))
            // Built while the peer is live, so FileKit's AWT-parent settings constructor runs
            // against a real window.
            FileKitDialogSettings(parentWindow = frame)
            return hwnd
        } finally {
            // Dispose runs in finally. The returned HWND is only tested for being non-zero
            // afterwards.
            frame.dispose()
        }
    }
}
