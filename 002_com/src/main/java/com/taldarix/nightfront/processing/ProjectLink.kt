package com.taldarix.nightfront.processing

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The optional target-project mapping a configured processing project may
 * carry. [targetKey] is a target-catalog key, [targetId] is the id of the
 * target project, and [managed] is the "app managed" marker of the link.
 * [targetId] and [managed] are only written when they are set.
 * Normalization lives on [withTarget].
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ProjectLink(
    val targetKey: String? = null,
    val notes: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val targetId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val managed: Boolean? = null,
) {
    companion object {
        /**
         * The single normalization for saving a target-project mapping.
         * [link] is the current link (or null when there is none).
         * - null [targetKey] → mapping cleared: a link that keeps only the
         *   existing `notes`, with `targetKey`, `targetId` and `managed`
         *   reset to null.
         * - otherwise → a link preserving the existing `notes` but
         *   replacing `targetKey`/`targetId`; `managed` is preserved only
         *   when [targetId] equals the existing link's (re-picking the
         *   same target keeps the link managed) and set to false when the
         *   target changes.
         */
        fun withTarget(link: ProjectLink?, targetKey: String?, targetId: String?): ProjectLink {
            // With no current link, notes starts as null.
            val base = link ?: ProjectLink()
            // When clearing, a null link still yields an empty ProjectLink rather than null, and
            // only notes survives.
            if (targetKey == null) return base.copy(targetKey = null, targetId = null, managed = null)
            // A null targetId never keeps managed, even when the old targetId was also null; it
            // becomes false. Because false is not the null default, the cleared marker is still
            // written out.
            return base.copy(
                targetKey = targetKey,
                targetId = targetId,
                managed = if (targetId != null && targetId == base.targetId) base.managed else false
            )
        }
    }
}
