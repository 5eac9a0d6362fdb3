package com.taldarix.nightfront

/** The texts that screens name by id; each id is its own English text, formatted where it takes values. */
@Suppress("ClassName")
object R {
    object string {
        const val archive_section_title = "Original files"
        const val archive_explainer =
            "Archiving copies each posted image's original file into the gallery folder, so the " +
                "gallery keeps working when the original is moved or deleted."
        const val archive_restriction_note =
            "Only originals that can still be read are copied; nothing outside the gallery folder is changed."
        const val archive_pending_count = "%d original(s) not archived yet."
    }
}
