/*
 * Turns a GalleryEntry into an edit form with EntryFormMapper.toForm, edits the form, and passes
 * it back through buildUpdate. That call returns either a Ready preview, whose transform applies
 * the edits, or a Refused one with a reason. Object names are looked up through an ObjectResolver
 * that knows only M43.
 */
package com.taldarix.nightfront.skymap

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EntryFormMapperTest {
    private val entry = GalleryEntry("e1", "M42", 200, 100, rig = "Newt", objects = listOf(GalleryObject("M42", 83.8, -5.4)),
        captured = CaptureDates("2024-01-02", null))

    @Test
    fun `an edited form becomes a change of only the edited fields, and bad input is refused`() {
        val form = EntryFormMapper.toForm(entry)
        assertEquals("2024-01-02", form.capturedFromText)
        assertEquals("M42", form.objectText)
        val resolver = ObjectResolver { name -> if (name == "M43") GalleryObject("M43", 83.9, -5.3) else null }

        // The resolver does not know "m42", yet it is accepted as typed, while "M99" on the last
        // line is refused.
        val ready = assertIs<PreviewState.Ready>(EntryFormMapper.buildUpdate(entry,
            form.copy(title = "Orion", objectText = "m42, M43", capturedToText = "2024-01-03", raText = "5 35 17", decText = "-5 23 28"),
            emptyList(), resolver))
        // The transform is applied to a copy with other notes, so fields that the form leaves
        // alone can be seen to survive.
        val changed = ready.transform(entry.copy(notes = "kept"))
        assertEquals("Orion", changed.title)
        assertEquals(listOf("m42", "M43"), changed.objects.map { it.name })
        // The start date from the entry is kept and the new end date is added.
        assertEquals(CaptureDates("2024-01-02", "2024-01-03"), changed.captured)
        assertEquals("kept", changed.notes)
        assertTrue(ready.positionEdited)
        // "5 35 17" is 5h35m17s = 5.5881 h × 15 = 83.82°.
        assertEquals(83.82, ready.positionHint!!.first, 0.01)
        assertNull(ready.scaleHint)

        // A start date not written like 2024-01-02 is refused.
        assertIs<PreviewState.Refused>(EntryFormMapper.buildUpdate(entry, form.copy(capturedFromText = "2 Jan"), emptyList(), resolver))
        // The refusal reason quotes the unknown name.
        assertTrue("'M99'" in assertIs<PreviewState.Refused>(
            EntryFormMapper.buildUpdate(entry, form.copy(objectText = "M99"), emptyList(), resolver)).reason)
    }
}
