package com.taldarix.nightfront.processing.treestore

import com.taldarix.nightfront.app.majorMinorVersion
import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.processing.store.DatabaseSchema
import com.taldarix.nightfront.store.FolderClaim
import com.taldarix.nightfront.store.PathState
import com.taldarix.nightfront.store.StoreSchema
import java.nio.file.Files
import java.nio.file.Path

/**
 * The tree store's config: the record kinds it shares and its store schema.
 */
object TreeStoreConfig {

    /** The tree store's 12 record kinds. */
    val recordNames: List<String> = listOf(
        "rig_setting",
        "project_link",
        "project_name",
        "project_stacking",
        "project_object_names",
        "project_flat_picks",
        "reviewed_lights",
        "stacked_lights",
        "stacked_master",
        "master_annotation",
        "association_override",
        "master_pre_calibration",
    )

    /**
     * The tree store schema. Its folder-claim question is answered by [owns].
     */
    val definition: StoreSchema = StoreSchema(
        name = "tree",
        fileSuffix = ".tree.db",
        folder = "tree-",
        tables = recordNames,
        opener = DatabaseSchema.createMigration,
        sharedStores = mapOf(
            "tree-stores" to majorMinorVersion(),
            "tree-integer-resample" to majorMinorVersion(),
        ),
        ownershipFn = { path, storeId -> PathState.valueOf(owns(path, storeId).name) },
    )

    /** How the rig folder [rig] stands for the rig [slug], as the tree schema answers it. */
    fun claimState(rig: Path, slug: String): PathState = definition.ownershipOf(rig, slug)

    /**
     * How the folder at [path] stands for the rig identified by [storeId].
     *
     * A marker naming [storeId] (case ignored) makes the folder OWNED, a
     * marker naming another rig makes it GONE. A marker that could not be
     * read is UNREACHABLE, any other failed inspection GONE, and a folder
     * without a marker UNREACHABLE.
     */
    fun owns(path: Path, storeId: String): FolderClaim {
        // Only an existing folder can hold an identity marker. Any other path is settled without
        // calling RigIdentity.lookup.
        if (!Files.isDirectory(path)) {
            // Not a folder on disk: the tree store tells gone from unreachable.
            return if (TreeStore.isSoleHolder(path, storeId)) FolderClaim.GONE
            else FolderClaim.UNREACHABLE
        }
        val lookup = RigIdentity.readRigId(path)
        // The `when` must cover every lookup result, so a new result kind needs a claim chosen
        // here. Unreadable results are split by the start of their message text. Rewording that
        // message in RigIdentity turns UNREACHABLE folders into GONE ones.
        return when (lookup) {
            is RigIdentity.RigIdentityResult.Valid ->
                if (lookup.marker.rigId.equals(storeId, ignoreCase = true)) FolderClaim.OWNED
                else FolderClaim.GONE
            is RigIdentity.RigIdentityResult.Invalid ->
                // Couldn't be read: unreachable, not unmarked.
                if (lookup.reason.startsWith("could not be read")) FolderClaim.UNREACHABLE
                else FolderClaim.GONE
            // A folder with no marker is not counted as another rig's. It stays UNREACHABLE rather
            // than GONE.
            RigIdentity.RigIdentityResult.Absent -> FolderClaim.UNREACHABLE
        }
    }
}
