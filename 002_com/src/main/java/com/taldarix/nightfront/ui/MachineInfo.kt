package com.taldarix.nightfront.ui

import com.taldarix.nightfront.skymap.AstapLocator
import com.taldarix.nightfront.skymap.AstapLocator.OsType

/** This computer as the settings window describes it: the folder its programs are installed in. */
class MachineInfo(val toolsDir: String?) {
    companion object {
        /** This computer's; null where its platform keeps programs in no one folder (Linux). */
        val current: MachineInfo? by lazy {
            when (AstapLocator.parseOsType()) {
                OsType.WINDOWS -> MachineInfo(System.getenv("ProgramFiles") ?: "C:\\Program Files")
                OsType.MAC -> MachineInfo("/Applications")
                OsType.LINUX -> null
            }
        }
    }
}
