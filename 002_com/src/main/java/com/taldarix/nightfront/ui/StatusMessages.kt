/*
 * Builds the status, hint, prompt and confirmation text the UI shows, as pure functions of the
 * counts, names, paths and reasons passed in. No function reads or changes shared state, so they
 * can be called in any order. Most return a whole sentence, but some return pieces meant to be
 * appended to another message: a leading "; ", " " or "\n" marks those, and flatsCopyHint and
 * subsMoveHint end with a blank line for text that follows. Some messages choose singular or
 * plural words from a count, while others always write a fixed "(s)" suffix. Paths arrive as
 * preformatted strings, except in the flats notices, which take a Path and shorten it with
 * abbreviatePath.
 */
package com.taldarix.nightfront.ui

/**
 * User-facing status, hint and prompt sentences. Each one takes the names
 * and paths it mentions.
 */
object StatusMessages {
    /**
     * oldName appears twice: once as the previous name and once as the text the folder links still
     * carry.
     */
    fun renameWarning(oldName: String, newName: String): String =
        "⚠ Renamed \"$oldName\" to \"$newName\", but its folder links still " +
            "say \"$oldName\": Rescan to finish, or pick this rig's folder."

    fun rotationOffNote(config: String): String =
        "Off: $config ignores rotation; one flat serves every angle, and flat " +
            "subs pool across angles."

    /**
     * count and owners are separate arguments, and nothing here checks that owners names count
     * systems, so the caller must keep them consistent.
     */
    fun claimedByRigsWarning(count: Int, owners: String): String =
        "⚠ Claimed by $count imaging systems ($owners): one folder is one rig, " +
            "or they re-calibrate each other's lights. Tick its owner."

    /**
     * A null systemName falls back to the word "it", so null gives "one named for it links itself
     * unless another system claims it".
     */
    fun projectsFolderHint(systemName: String?): String =
        "The folder holding this system's projects and masters; one named for " +
            "${systemName ?: "it"} links itself unless another system claims it."

    /**
     * The two "\n" characters leave a blank line between the takeover consequence and the
     * one-folder-one-rig rule.
     */
    fun takeoverWarning(currentOwner: String, newOwner: String): String =
        "Served now by $currentOwner. Taking it for $newOwner clears that link; " +
            "their Projects page stops listing it at the next scan.\n\n" +
            "One folder is one rig: calibrated frames and run records are stored per folder."

    fun createManagedRigNotice(folder: String, configName: String?): String {
        // With configName null the sentence reads "linked to nothing (this config has no name
        // yet)"; any non-null name, even an empty one, is used as given.
        val linked = configName ?: "nothing (this config has no name yet)"
        return "Creates \"$folder\" under the Projects root as a managed rig, " +
            "linked to $linked; primary only if none is."
    }

    fun adoptProjectsHint(folder: String): String =
        "Projects in $folder are not in Active, Planned and Completed yet; " +
            "adopting moves each, copying and deleting nothing."

    fun rigDefaultMasterHint(config: String): String =
        "Used for a $config master whose header, file name and annotation say " +
            "nothing; shown as \"(rig default)\"."

    /**
     * The sentence ends with a period after examples, so the caller passes the list without its
     * own trailing period.
     */
    fun skippedFoldersHint(examples: String): String =
        "Comma-separated folder names skipped anywhere under a project, e.g. $examples."

    /**
     * The escaped backslash prints a single "\" after Inbox, shown as a Windows-style folder.
     */
    fun importSourceHint(rig: String): String =
        "Where \"$rig\"'s imaging computer leaves lights; Import copies them " +
            "into each project's Inbox\\ by OBJECT header."

    fun cleanupAfterRunHint(folder: String): String =
        "Registered frames and drizzle data in $folder; removed after a " +
            "successful run unless ticked. A failed run keeps them."

    /**
     * Starts in lower case and has no final period, so it reads as a fragment placed after other
     * text.
     */
    fun folderNameHint(name: String): String = "creates $name (the folder name, not the header text)"

    /**
     * Chooses one of three wordings. Any unreachable copy takes the first branch. Otherwise, a
     * discardable count that reaches count takes the second. The third is used for the rest.
     * Singular words are used only for a count of exactly 1. Example: count 5, discardable 1,
     * unreachable 2 gives "unticked: the 2 staged copies in F are discarded; 2 staged copies in F
     * stay: their originals could not be checked; 1 with no reachable original stays".
     */
    fun stagedCopiesStatus(count: Int, folder: String, discardable: Int, unreachable: Int): String = if (unreachable > 0) {
        // rest is zero or negative when discardable plus unreachable reaches count. The check
        // below then drops the "are discarded" clause. Example: count 3, discardable 1,
        // unreachable 2 gives rest 0 and a message that starts "unticked: 2 staged copies in F
        // stay".
        val rest = count - (discardable + unreachable)
        val unchecked = "$unreachable staged ${if (unreachable == 1) "copy" else "copies"} in $folder " +
            "${if (unreachable == 1) "stays" else "stay"}: ${if (unreachable == 1) "its original" else "their originals"} could not be checked"
        // Empty when discardable is 0, so no dangling "; 0 with…" clause is appended.
        val noOriginal = if (discardable == 0) "" else
            "; $discardable with no reachable original ${if (discardable == 1) "stays" else "stay"}"
        if (rest <= 0) {
            "unticked: $unchecked$noOriginal"
        } else {
            "unticked: the $rest staged ${if (rest == 1) "copy" else "copies"} in $folder " +
                "${if (rest == 1) "is" else "are"} discarded; $unchecked$noOriginal"
        }
    } else if (discardable >= count) {
        "unticked: the $count staged ${if (count == 1) "copy" else "copies"} in $folder " +
            "${if (count == 1) "has" else "have"} no reachable original, so " +
            "${if (count == 1) "it stays" else "they stay"} until placed or deleted"
    } else {
        // Reached only when unreachable is not positive and discardable is below count, so rest is
        // at least 1. Example: count 4, discardable 1 gives "unticked: the 3 staged copies in F
        // are discarded; the originals stay in the download folder, offered again next import; 1
        // with no reachable original stays in F".
        val rest = count - discardable
        // single drives all four agreement choices in this message: copy/copies, is/are and
        // original(s) stay(s).
        val single = rest == 1
        val message = "unticked: the $rest staged ${if (single) "copy" else "copies"} in " +
            "$folder ${if (single) "is" else "are"} discarded; the " +
            "${if (single) "original stays" else "originals stay"} in the download folder, " +
            "offered again next import"
        // Unlike the first branch, this trailing clause names the folder again.
        if (discardable == 0) message else "$message; $discardable with no " +
            "reachable original ${if (discardable == 1) "stays" else "stay"} in $folder"
    }

    /**
     * Only a count of exactly 1 takes singular words, so 0 reads "0 staged copies … were kept".
     */
    fun keptIntakeStatus(count: Int): String =
        "$count staged ${if (count == 1) "copy" else "copies"} with no reachable " +
            "original ${if (count == 1) "was" else "were"} kept in .intake\\; " +
            "${if (count == 1) "it is" else "they are"} offered again next import, " +
            "or delete ${if (count == 1) "it" else "them"} there"

    fun deleteKeptPrompt(count: Int): String =
        "Delete $count kept ${if (count == 1) "frame" else "frames"}"

    /**
     * Every singular/plural choice here keys on count == 1. The escaped "\\" prints one backslash
     * after .intake.
     */
    fun deleteKeptConfirm(count: Int): String =
        "Delete $count kept ${if (count == 1) "frame" else "frames"} from .intake\\? " +
            "${if (count == 1) "It is" else "They are"} the only " +
            "${if (count == 1) "copy" else "copies"} NightFront can reach; " +
            "this cannot be undone."

    /**
     * Uses the same frame/frames rule as deleteKeptPrompt, so the prompt and the result notice
     * agree for any count.
     */
    fun keptDeletedNotice(count: Int): String =
        "Deleted $count kept ${if (count == 1) "frame" else "frames"} from .intake\\."

    /**
     * "its original is" versus "their originals are" follows the same count == 1 rule as the
     * subject.
     */
    fun framesLeftNotice(count: Int): String =
        "$count ${if (count == 1) "frame was" else "frames were"} left: " +
            "${if (count == 1) "its original is" else "their originals are"} " +
            "reachable now or could not be checked."

    /**
     * Matches busyOrganizingNotice word for word except for the verb naming the waiting action.
     */
    fun busyRejectingNotice(task: String): String =
        "Busy: $task. Rejecting moves files, so it waits; this re-enables " +
            "itself when that finishes."

    fun busyOrganizingNotice(task: String): String =
        "Busy: $task. Organizing moves files, so it waits; this re-enables " +
            "itself when that finishes."

    /**
     * The "\n" puts the reassurance that original is untouched on its own line.
     */
    fun deleteEmptyCopyHint(copy: String, original: String): String =
        "Deletes $copy, an empty copy of $original (no frames, only " +
            "NightFront's project marker).\n$original is not touched."

    /**
     * Uses fixed "(s)" suffixes instead of count-based agreement, so 1 reads "1 light file(s)".
     */
    fun moveLightsSummary(lights: Int, folder: String, masters: Int): String =
        "MOVES $lights light file(s) into $folder and copies $masters " +
            "master(s) into Calibration; existing files are skipped."

    fun moveRejectedSummary(lights: Int, folder: String): String =
        "MOVES $lights rejected light(s) into one $folder folder."

    /**
     * Writes "copy(ies)" and "folder(s)" whatever the counts are.
     */
    fun removeStaleFlatsSummary(flatCopies: Int, folders: Int): String =
        "REMOVES $flatCopies stale flat copy(ies) and $folders " +
            "merged-away Flats_Session folder(s); the library keeps the originals."

    /**
     * The escaped backslashes print the layout as Calibrated\<panel>\<filter>\ with literal
     * angle-bracket placeholders.
     */
    fun calibratedMoveNotice(count: Int): String =
        "$count calibrated frame(s) move into a folder per panel " +
            "(Calibrated\\<panel>\\<filter>\\); no frames were lost here."

    fun unknownObjectNotice(count: Int): String =
        "$count file(s) have no OBJECT this project recognizes and stay where they are."

    fun survivingFramesNotice(count: Int): String =
        "Moving the $count surviving frame(s) instead only fixes the folders; " +
            "the lost frames stay lost."

    /**
     * The refusal clause describes an all-or-nothing condition: a single overwrite is enough to
     * block the merge.
     */
    fun mergeFramesNotice(count: Int, folder: String): String =
        "$count frame(s) move into $folder, keeping their panel and session " +
            "folders; one that would overwrite a file refuses the merge."

    fun stackedFramesMergeNotice(config: String): String =
        "Reviewed and stacked frames stay known as they move; $config's stacking " +
            "settings win. A partial merge can be run again; the empty folder is " +
            "yours to remove."

    /**
     * The two counts are reported side by side and are not summed or compared.
     */
    fun masterCountNotice(libraryMasters: Int, libraryName: String, projectMasters: Int): String =
        "$libraryMasters master(s) in the rig library \"$libraryName\", " +
            "$projectMasters project-local (in a project's Calibration folder)."

    fun builtSubsHint(folder: String): String =
        "Subs of built masters, in $folder; never scanned. Remove a set once " +
            "its master has proven out."

    fun supersededMastersHint(folder: String): String =
        "Superseded masters, in $folder; never scanned. Restore puts one back; " +
            "delete in Explorer."

    /**
     * The caller supplies separator, so the path matches the platform. Example: folder "Lib" and
     * separator "\" give "Lib\Flats_<night>\". The text ends with "\n\n" so that more text can
     * follow after a blank line.
     */
    fun flatsCopyHint(folder: String, separator: String): String =
        "Flats: a verified copy goes to $folder${separator}Flats_<night>$separator; " +
            "the subs stay where they are.\n" +
            "Bias, dark and dark-flat subs MOVE into their own set; a repeated " +
            "name lands as .N.\n" +
            "Rejected flats are archived with their set.\n\n"

    /**
     * separator is appended once after folder, and the four set prefixes are listed literally.
     * Like flatsCopyHint, the text ends with a blank line.
     */
    fun subsMoveHint(folder: String, separator: String): String =
        "Subs MOVE into $folder$separator (Flats_, Darks_, DarkFlats_, " +
            "Bias_<night>); no scan reads it.\n" +
            "A flat with the same name and size goes to the Trash / Recycle Bin; " +
            "other kinds land as .N.\n" +
            "Rejected flats go with their set.\n\n"

    /**
     * Begins with "\n" so it can be appended under other detail text. times is printed directly
     * before "×", so 3 gives "3× its size".
     */
    fun duplicateHint(libraryName: String, times: Int?): String =
        "\nProbably a duplicate: the library's $libraryName is the same build " +
            "(same DATE-OBS, same key) and this file is ${times}× its size, " +
            "almost certainly its rejection maps, which calibration never reads." +
            "\nNot proven identical, so it is not in \"Remove all duplicates\"."

    /**
     * Also starts with "\n" and is appended to detail text in the same way as duplicateHint.
     */
    fun noCopyHint(libraryName: String): String =
        "\nThe library holds no copy of this file, only the same build " +
            "(same DATE-OBS) in another encoding: $libraryName. Not the " +
            "same bytes, so this copy is not recoverable from it."

    /**
     * Starts with an ellipsis, so it continues an earlier sentence. Any minutes below 1, including
     * 0, prints "under a minute". Example: 5 prints "roughly 5 minute(s)".
     */
    fun zipEstimateNotice(more: String, folders: Int, size: String, minutes: Long): String =
        "…and about $more more by zipping $folders folder(s), an estimate: it reads " +
            "$size twice (write and verify), " +
            (if (minutes < 1) "under a minute" else "roughly $minutes minute(s)") +
            " on this share, with everything else blocked."

    /**
     * moved and failed are reported as given and are not checked against any total.
     */
    fun movedFailedNotice(name: String, moved: Int, failed: Int, reason: String): String =
        "$name: $moved frame(s) moved, $failed failed ($reason). " +
            "It keeps its old-layout mark; resolve those and run it again."

    /**
     * The two notices that follow share this name pair but report records that did not follow the
     * rename.
     */
    fun renamedRecordsNotice(oldName: String, newName: String): String =
        "Renamed $oldName to $newName; its reviews, stacks, stacking settings " +
            "and target link came with it."

    fun renamedRecordsLostNotice(oldName: String, newName: String): String =
        "Renamed $oldName to $newName, but records still under the old name " +
            "did NOT follow: rename it back and Rescan to recover them."

    fun renamedUnreviewedNotice(oldName: String, newName: String): String =
        "Renamed $oldName to $newName, but its records did NOT follow (it " +
            "reads as never reviewed): rename it back to recover them."

    /**
     * The text assumes the operation can be repeated: it asks for the failures to be resolved and
     * the merge run again.
     */
    fun mergeStoppedNotice(moved: Int, failed: Int, reason: String): String =
        "The merge stopped part-way: $moved frame(s) moved with their records, " +
            "$failed failed ($reason). Resolve those and run it again."

    fun handFlatsMoveFailedNotice(name: String, reason: String): String =
        "$name: flats chosen by hand could not be moved to their projects " +
            "($reason); they apply as before until a Rescan."

    /**
     * Has no final period, unlike handFlatsMoveFailedNotice just above.
     */
    fun unreadLightsFlatsNotice(name: String): String =
        "$name: some lights could not be read, so flats chosen by hand move " +
            "to their projects at a later Rescan"

    fun matchRotationUnchangedNotice(name: String, reason: String): String =
        "$name: Match flats on rotation was not changed ($reason)"

    fun handFlatsDroppedNotice(count: Int): String =
        "$count flat(s) chosen by hand could not be moved to their projects and " +
            "were dropped; those groups now match automatically"

    /**
     * A non-null kept picks the wording that names the flat still in use. With null, the text only
     * says the picks no longer apply.
     */
    fun rotationsPooledNotice(name: String, config: String, kept: String?): String =
        if (kept != null) {
            "$name $config: rotations pooled, so its different flat picks merge; " +
                "it uses $kept"
        } else {
            "$name $config: rotations pooled, so its flat picks no longer apply"
        }

    fun keyedByFolderNotice(name: String, count: Int, folders: String): String =
        "$name: $count project(s) stay keyed by their folder names ($folders); " +
            "rename them only in NightFront until a Rescan."

    /**
     * Starts with "; " and has no final period, so it is appended to another summary.
     */
    fun keyFieldsFilledNotice(count: Int): String =
        "; $count library master(s) took missing key fields from an identical " +
            "project copy (Annotate… to keep them)"

    fun subRecordNotUpdatedNotice(name: String, reason: String): String =
        "$name: the per-sub record was not updated ($reason); the Analysis " +
            "charts will miss these subs until a Rescan writes it."

    /**
     * Only the noun changes with count; exactly 1 gives "1 light with no DATE-OBS".
     */
    fun noDateObsNotice(name: String, count: Int): String =
        "$name: $count light${if (count == 1) "" else "s"} with no DATE-OBS, " +
            "left out of the sub record"

    fun onlineOnlySkippedNotice(count: Int): String =
        "$count file(s) are online-only and were skipped; use the NAS's " +
            "network path, or set the folder to \"Always keep on this device\"."

    /**
     * Both this notice and the next say a Rescan retries, naming what still works in the meantime.
     */
    fun rigIdNotRecordedNotice(name: String, reason: String): String =
        "$name: this imaging system's id was not recorded in its link ($reason); " +
            "it still serves by name. A Rescan retries."

    fun primaryNotRecordedNotice(name: String, reason: String): String =
        "$name: not recorded as this system's primary rig folder ($reason); " +
            "primary for this scan only. A Rescan retries."

    fun notServingConfigNotice(name: String): String =
        "$name does not serve this config, so its folders cannot be matched " +
            "to targets."

    fun renameRigFolderPrompt(oldName: String, newName: String): String =
        "Rename the rig folder \"$oldName\" to \"$newName\"? Its id moves " +
            "with it, so caches, verdicts and calibration history stay attached."

    /**
     * The leading space lets this text follow another sentence directly.
     */
    fun legacyRecordsNotice(count: Int): String =
        " $count calibration record(s) here predate frame timestamps; those " +
            "lights calibrate once more."

    /**
     * Adds up to two optional clauses before the final period. Example: unlinked false and
     * indexError "denied" give "Created the rig folder F — its index could not be written
     * (denied); link it in Processing › Settings › Rig.", and both false and null give "Created
     * the rig folder F.".
     */
    fun createdRigFolderNotice(folder: String, unlinked: Boolean, indexError: String?): String =
        "Created the rig folder $folder" +
            (if (unlinked) " (not linked: this config has no imaging-system name yet)" else "") +
            (
                if (indexError != null) {
                    " — its index could not be written ($indexError); link it in Processing › Settings › Rig"
                } else {
                    ""
                }
                ) +
            "."

    fun droppedOverridesNotice(count: Int): String =
        "$count override(s) dropped: their rotation groups merged — " +
            "choose again on the Projects page"

    /**
     * Starts in lower case, so it reads as a continuation of other text.
     */
    fun archiveUnreadableNotice(reason: String): String =
        "the archive could not be read ($reason); Build masters waits for a " +
            "rescan that reads it"

    fun importOverlapNotice(folder: String, other: String): String =
        "$folder overlaps $other, where imported frames wait unscanned. " +
            "Organize the project first."

    fun mastersOverlapNotice(folder: String, other: String): String =
        "$folder overlaps $other, where stacked masters are written; they would " +
            "be offered as calibration masters."

    fun blinkOpenNotice(folder: String): String =
        "The calibration engine cannot change while a flat blink is open in " +
            "$folder; finish it or press Esc in its window first."

    fun rejectedFlatsLeftNotice(name: String, night: String): String =
        "$name: rejected flats left in place — $night's header could not be " +
            "read to tell their night"

    /**
     * renamed adds a parenthetical between the arrow target and the semicolon. Example: renamed
     * false gives "Moved A → B; key kept as an annotation".
     */
    fun movedAnnotationNotice(from: String, to: String, renamed: Boolean): String =
        "Moved $from → $to${if (renamed) " (renamed: the library had another file of that name)" else ""}; " +
            "key kept as an annotation"

    fun annotationSaveFailedNotice(reason: String): String =
        "Moved, but its annotation was not saved: $reason"

    /** Shortens a path to at most 48 characters, keeping its end. */
    fun abbreviatePath(path: java.nio.file.Path): String {
        // The Path's normal string form is used, so the separators are the ones the path already
        // carries.
        val s = path.toString()
        // The ellipsis counts as one of the 48 characters. A 60-character path keeps its last 47
        // characters and drops the first 13, while a 48-character path is returned unchanged.
        return if (s.length <= 48) s else "…" + s.takeLast(47)
    }

    /**
     * A null path leaves out the " in …" clause, giving "flats queued (N), not yet shot".
     */
    fun flatsQueuedNotice(name: String, path: java.nio.file.Path?): String =
        "flats queued ($name)${path?.let { " in ${abbreviatePath(it)}" } ?: ""}, not " +
            "yet shot"

    /**
     * Unlike flatsQueuedNotice, the name is not in parentheses, and the location clause is again
     * left out when path is null.
     */
    fun flatsShotNotice(name: String?, path: java.nio.file.Path?): String =
        "flats shot ${name}${path?.let { " in ${abbreviatePath(it)}" } ?: ""} — rescan the library"

    /**
     * The only function here with a nullable return: a present file yields null, so the caller
     * shows no notice.
     */
    fun noPluginFileNotice(filePresent: Boolean): String? = if (filePresent) {
        null
    } else {
        "No plugin file here yet: NINA reads these flats only if its NightFront " +
            "data folder is this config's folder."
    }

    /**
     * The leading "\n" and the warning sign set this apart when it is appended below other text.
     */
    fun changedOnDiskNotice(name: String): String =
        "\n⚠️ $name changed on disk: the accepted counts are in memory only. " +
            "Reload from disk (Targets page) discards them; Accept subs from disk again."

    /**
     * Also begins with "\n" so it is appended below a summary.
     */
    fun rowsNotWrittenNotice(count: Int, name: String): String =
        "\n⚠️ $count approved row(s) NOT written (changed since the list was " +
            "built): $name. Rescan and try again."

    /**
     * count == 1 selects "master" and "the whole unit", and any other count selects the plural
     * forms.
     */
    fun integratedRejectNotice(count: Int, name: String): String =
        "$count current master${if (count == 1) "" else "s"} integrated a frame " +
            "rejected here; after the rescan, Stack re-lights " +
            "${if (count == 1) "the whole unit" else "their whole units"}: $name"

    /**
     * name starts the sentence and is followed directly by "yet", so the caller passes the opening
     * phrase.
     */
    fun confirmationPendingNotice(name: String, running: String): String =
        "$name yet — $running is still running. The confirmation stays " +
            "open; press again when it finishes."

    fun blinkCommitFailedNotice(reason: String): String =
        "The blink commit failed: $reason. Your verdicts are saved — rescan " +
            "and open Blink again to see what moved."

    /**
     * unnamed adds the naming step before the linking instruction, and the Settings path follows
     * in both cases.
     */
    fun noRigServesNotice(config: String, unnamed: Boolean): String =
        "No rig folder serves $config — ${
            if (unnamed) {
                "name it (Imaging System page), then link one"
            } else {
                "link one"
            }
        } in Processing › Settings › Rig."

    fun multipleRigsNotice(config: String, folders: String): String =
        "More than one rig folder serves $config ($folders); untick all but " +
            "one in Processing › Settings › Rig."

    /**
     * .intake is appended to folder with escaped backslashes, so folder is passed without a
     * trailing separator.
     */
    fun routedFilesNotice(routed: Int, toAssign: Int, folder: String): String =
        "$routed file(s) in $folder\\.intake\\ routed, $toAssign to assign — " +
            "answer the routing dialog; nothing is placed until then."

    /**
     * Shares the folder\.intake\ wording with importCanceledNotice and placingImportFailedNotice,
     * where staged copies wait after the import stops.
     */
    fun importFailedNotice(reason: String, copiedTo: String): String =
        "The import failed: $reason. Copies so far are in $copiedTo\\.intake\\ " +
            "(run the import again); no source file was deleted."

    fun importCanceledNotice(count: Int, folder: String): String =
        "Import canceled: $count staged file(s) wait in $folder\\.intake\\ " +
            "(run the import again); no source file was deleted."

    fun placingImportFailedNotice(reason: String, folder: String): String =
        "Placing imported lights failed: $reason. Staged copies wait in " +
            "$folder\\.intake\\ (run the import again); unplaced sources kept."

    fun onlinePlaceholdersNotice(count: Int): String =
        "$count light(s) are online-only placeholders, not organized — hydrate " +
            "them (or use the NAS's network path) and organize again"

    fun calibratedCopyDiscardedNotice(name: String, reason: String): String =
        "$name: calibrated copy discarded, but the original could not be moved " +
            "($reason); the next Calibrate restores the copy"

    fun overrideGoneCopyNotice(name: String, goneCopy: String, sameNameCopy: String): String =
        "override for $name pointed at a gone copy ($goneCopy); using the " +
            "$sameNameCopy file of the same name"

    fun nothingToStackNotice(name: String, folder: String): String =
        "Nothing to stack for $name: no calibrated lights under $folder. " +
            "If they are there, they were skipped — see the run log."

    /**
     * This names the case where every candidate master is kept because it used more frames than
     * are calibrated now.
     */
    fun nothingStackedNotice(name: String): String =
        "Nothing stacked for $name: every master it would replace came from " +
            "more frames than are calibrated now; all kept."

    /**
     * Lists the three reasons a light is left out, together with the opt-in that brings a gapped
     * group back.
     */
    fun nothingToCalibrateNotice(name: String): String =
        "Nothing to calibrate for $name: each light is calibrated, in a " +
            "still current master, or in a group with gaps (tick 'calibrate " +
            "anyway' on a group to include it)."

    fun movedBackPartialNotice(name: String, reason: String): String =
        "$name was moved back, but the rest failed ($reason); its target may " +
            "still be marked complete."

    /**
     * Starts with "; ", so it continues an earlier sentence about the session.
     */
    fun plannedAgainNotice(name: String, reason: String): String =
        "; $name is planned again in this session only ($reason changed on " +
            "disk): Reload from disk (Targets page), then Plan again."

    /**
     * Reports that nothing was moved or deleted, like notMarkedCompleteNotice just below.
     */
    fun unsavedCompleteNotice(name: String): String =
        "This config has never been saved, so $name cannot be marked " +
            "complete; nothing was moved or deleted. Save it first."

    fun notMarkedCompleteNotice(name: String, changedFile: String): String =
        "$name was not marked complete: $changedFile changed on disk. " +
            "Nothing was moved or deleted; Reload from disk (Targets page), " +
            "then complete the project again."

    /**
     * The run folder could not be read, so its calibrated lights are treated as missing and
     * offered again until a Rescan reads it.
     */
    fun runFolderUnreadNotice(name: String, runFolder: String): String =
        "$name: the run folder $runFolder could not be read, so its " +
            "calibrated lights are offered again — reconnect it and Rescan."
}
