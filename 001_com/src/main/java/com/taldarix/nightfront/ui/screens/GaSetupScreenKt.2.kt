package com.taldarix.nightfront.ui.screens

import androidx.compose.b.f.ag
import androidx.compose.b.f.aq
import androidx.compose.b.f.av
import androidx.compose.d.bO
import androidx.compose.d.by
import androidx.compose.d.d_2
import androidx.compose.e.e_2
import androidx.compose.e.l.U
import androidx.compose.material3.G
import androidx.compose.material3.aK
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.mosaic.ConfigTargets

// Lists the filter preference rules; clicking a row selects it, and the selected rule is
// edited below the list.
private fun FilterPreferenceRulesEditor(state: ConfigTargets, composer: androidx.compose.d.n, changed: Int) {
    val groupComposer = composer.c(31019564)
    androidx.compose.d.q.a(groupComposer,
            "C(FilterPreferenceRulesEditor)N(state)549@30459L31,552@30544L1897:GaSetupScreen.kt#omv17a")
    var dirty = changed
    // When bits 1 and 2 of changed are both zero, nothing is known about state yet, so dirty takes
    // 4 or 2 from groupComposer.b(state). A nonzero value from the caller is kept as given.
    if ((changed and 6) == 0) {
        dirty = dirty or if (groupComposer.b(state)) 4 else 2
    }
    // The whole body is skipped, and the else branch calls n(), when a() returns false for these
    // dirty bits.
    if (groupComposer.a((dirty and 3) != 2, dirty and 1)) {
        if (androidx.compose.d.q.b()) {
            androidx.compose.d.q.a(31019564, dirty, -1,
                    "com.taldarix.nightfront.ui.screens.FilterPreferenceRulesEditor (GaSetupScreen.kt:547)")
        }
        val rules = state.filterPreferenceRules
        androidx.compose.d.q.a(groupComposer, -254966261, "CC(remember):GaSetupScreen.kt#9igjgp")
        val rememberedSelection = groupComposer.s()
        @Suppress("UNCHECKED_CAST")
        val selectedIndex = (if (rememberedSelection == androidx.compose.d.n.a.a()) {
            val created = by.a(-1, null, 2, null)
            groupComposer.a(created as Any)
            created
        } else {
            rememberedSelection
        }) as androidx.compose.d.at<Int>
        androidx.compose.d.q.a(groupComposer)
        // getOrNull turns -1, or any index past the end of the list, into null. For example, with
        // 2 rules and a stored index of 2, no rule editor is shown.
        val selectedRule = rules.getOrNull(readIntState(selectedIndex))

        // Column with 8.dp vertical spacing
        val verticalArrangement = androidx.compose.b.f.a.a.a(androidx.compose.e.x.h.d(8)) as androidx.compose.b.f.a.l
        val columnChanged = 48
        androidx.compose.d.q.a(groupComposer, 1341605231,
                "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
        val columnModifier: androidx.compose.e.r = androidx.compose.e.r.b
        val columnPolicy: U = androidx.compose.b.f.n.a(verticalArrangement, e_2.a.m(), groupComposer,
                (0xe and (columnChanged shr 3)) or (0x70 and (columnChanged shr 3)))
        androidx.compose.d.q.a(groupComposer, -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
        val columnKeyHash = androidx.compose.d.i.c(groupComposer, 0).hashCode()
        val columnLocalMap = groupComposer.t()
        val columnMaterialized = androidx.compose.e.m.a(groupComposer, columnModifier)
        val columnFactory = androidx.compose.e.o.h.a.a()
        androidx.compose.d.q.a(groupComposer, -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
        if (groupComposer.a() !is d_2) {
            androidx.compose.d.i.a()
        }
        groupComposer.o()
        if (groupComposer.b()) {
            groupComposer.a(columnFactory)
        } else {
            groupComposer.p()
        }
        val columnUpdater = bO.c(groupComposer)
        bO.a(columnUpdater, columnPolicy, androidx.compose.e.o.h.a.e())
        bO.a(columnUpdater, columnLocalMap, androidx.compose.e.o.h.a.d())
        bO.b(columnUpdater, columnKeyHash, androidx.compose.e.o.h.a.f())
        bO.a(columnUpdater, androidx.compose.e.o.h.a.g())
        bO.a(columnUpdater, columnMaterialized, androidx.compose.e.o.h.a.c())
        androidx.compose.d.q.a(groupComposer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
        val columnScope = androidx.compose.b.f.q.a as androidx.compose.b.f.p
        androidx.compose.d.q.a(groupComposer, -1913659667,
                "C553@30665L10,553@30611L76,581@31815L372,580@31781L496:GaSetupScreen.kt#omv17a")
        aK.a("Filter Preference Rules", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, G.a.b(groupComposer, 6).k(), groupComposer, 6, 0, 131070)
        groupComposer.b(-1031560094)
        androidx.compose.d.q.a(groupComposer, "*563@31059L21,557@30790L939,577@31742L19")
        // When rules is empty, no rows are emitted, leaving only the title and the add button.
        rules.forEachIndexed { index, rule ->
            val isSelected = index == readIntState(selectedIndex)
            val rowBase = av.a(androidx.compose.e.r.b, 0.0f, 1, null)
            val rowBackground: Long
            // Both branches call b() with their own key and then h(). Keep the two branches
            // balanced this way when editing either one.
            if (isSelected) {
                groupComposer.b(1107933954)
                androidx.compose.d.q.a(groupComposer, "561@30954L11")
                val highlight = G.a.a(groupComposer, 6).c()
                groupComposer.h()
                rowBackground = highlight
            } else {
                groupComposer.b(1107934845)
                groupComposer.h()
                rowBackground = androidx.compose.e.h.m.a.e()
            }
            val backgroundModifier = androidx.compose.b.c_2.a(rowBase, rowBackground, null, 2, null)
            androidx.compose.d.q.a(groupComposer, 1107936935, "CC(remember):GaSetupScreen.kt#9igjgp")
            val indexChanged = groupComposer.d(index)
            val rememberedSelect = groupComposer.s()
            @Suppress("UNCHECKED_CAST")
            val onSelect = (if (!indexChanged && rememberedSelect != androidx.compose.d.n.a.a()) {
                rememberedSelect
            } else {
                val created: () -> Unit = { setSelectedIndex(index, selectedIndex) }
                groupComposer.a(created as Any)
                created
            }) as () -> Unit
            androidx.compose.d.q.a(groupComposer)
            val clickableModifier = androidx.compose.b.p.a(backgroundModifier, false, null, null, null, onSelect, 15, null)
            val rowModifier = ag.a(clickableModifier, androidx.compose.e.x.h.d(8), androidx.compose.e.x.h.d(6))
            val rowArrangement = androidx.compose.b.f.a.a.f() as androidx.compose.b.f.a.d
            val rowAlignment: e_2.c = e_2.a.k()
            val rowChanged = 432
            androidx.compose.d.q.a(groupComposer, 844473419,
                    "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            val rowPolicy: U = aq.a(rowArrangement, rowAlignment, groupComposer,
                    (0xe and (rowChanged shr 3)) or (0x70 and (rowChanged shr 3)))
            androidx.compose.d.q.a(groupComposer, -1159599143,
                    "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val rowKeyHash = androidx.compose.d.i.c(groupComposer, 0).hashCode()
            val rowLocalMap = groupComposer.t()
            val rowMaterialized = androidx.compose.e.m.a(groupComposer, rowModifier)
            val rowFactory = androidx.compose.e.o.h.a.a()
            androidx.compose.d.q.a(groupComposer, -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (groupComposer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            groupComposer.o()
            if (groupComposer.b()) {
                groupComposer.a(rowFactory)
            } else {
                groupComposer.p()
            }
            val rowUpdater = bO.c(groupComposer)
            bO.a(rowUpdater, rowPolicy, androidx.compose.e.o.h.a.e())
            bO.a(rowUpdater, rowLocalMap, androidx.compose.e.o.h.a.d())
            bO.b(rowUpdater, rowKeyHash, androidx.compose.e.o.h.a.f())
            bO.a(rowUpdater, androidx.compose.e.o.h.a.g())
            bO.a(rowUpdater, rowMaterialized, androidx.compose.e.o.h.a.c())
            androidx.compose.d.q.a(groupComposer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            androidx.compose.d.q.a(groupComposer, 756375639,
                    "C568@31352L10,568@31309L64,570@31432L151,569@31390L325:GaSetupScreen.kt#omv17a")
            aK.a(describeConstraint(rule), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, G.a.b(groupComposer, 6).l(), groupComposer, 0, 0, 131070)
            androidx.compose.d.q.a(groupComposer, 2102612877, "CC(remember):GaSetupScreen.kt#9igjgp")
            // The remove handler is rebuilt when either rules or index changes, so it always acts
            // on the list and position this row shows now.
            val removeInvalid = groupComposer.b(rules) or groupComposer.d(index)
            val rememberedRemove = groupComposer.s()
            @Suppress("UNCHECKED_CAST")
            val onRemove = (if (!removeInvalid && rememberedRemove != androidx.compose.d.n.a.a()) {
                rememberedRemove
            } else {
                // selectedIndex is passed in so removeRule can also update the selection that
                // depends on the removed position.
                val created: () -> Unit = { removeRule(rules, index, selectedIndex) }
                groupComposer.a(created as Any)
                created
            }) as () -> Unit
            androidx.compose.d.q.a(groupComposer)
            androidx.compose.material3.j.c(onRemove, null, false, null, null, null, null,
                    ag.a(androidx.compose.e.x.h.d(0)), null, GaSetupScreenLambdas.removeRuleContent, groupComposer,
                    817889280, 382)
            androidx.compose.d.q.a(groupComposer)
            androidx.compose.d.q.a(groupComposer)
            groupComposer.q()
            androidx.compose.d.q.a(groupComposer)
            androidx.compose.d.q.a(groupComposer)
            androidx.compose.d.q.a(groupComposer)
            androidx.compose.material3.C.a(null, 0.0f, 0L, groupComposer, 0, 7)
        }
        groupComposer.h()
        androidx.compose.d.q.a(groupComposer, -1031525206, "CC(remember):GaSetupScreen.kt#9igjgp")
        val rulesChanged = groupComposer.b(rules)
        val rememberedAdd = groupComposer.s()
        @Suppress("UNCHECKED_CAST")
        val onAdd = (if (!rulesChanged && rememberedAdd != androidx.compose.d.n.a.a()) {
            rememberedAdd
        } else {
            val created: () -> Unit = { addRule(rules, selectedIndex) }
            groupComposer.a(created as Any)
            created
        }) as () -> Unit
        androidx.compose.d.q.a(groupComposer)
        androidx.compose.material3.j.c(onAdd,
                columnScope.a(androidx.compose.e.r.b, e_2.a.m()), false, null, null, null,
                null, null, null, GaSetupScreenLambdas.addRuleContent, groupComposer, 805306368, 508)
        // The editor appears only when selectedRule is non-null. The else branch still makes its
        // own b()/h() pair so both outcomes make the same calls.
        if (selectedRule != null) {
            groupComposer.b(-1912027890)
            androidx.compose.d.q.a(groupComposer, "594@32323L19,595@32355L70")
            androidx.compose.material3.C.a(null, 0.0f, 0L, groupComposer, 0, 7)
            // This list is rebuilt from availableFilters each time this code runs, in the same
            // order.
            val filterTypes = state.availableFilters.map { FilterType(it.typeKey) }
            RuleEditor(selectedRule, filterTypes, groupComposer, 0)
            groupComposer.h()
        } else {
            groupComposer.b(-1911906804)
            groupComposer.h()
        }
        androidx.compose.d.q.a(groupComposer)
        androidx.compose.d.q.a(groupComposer)
        groupComposer.q()
        androidx.compose.d.q.a(groupComposer)
        androidx.compose.d.q.a(groupComposer)
        androidx.compose.d.q.a(groupComposer)
        if (androidx.compose.d.q.b()) {
            androidx.compose.d.q.c()
        }
    } else {
        groupComposer.n()
    }
    // The restart passes the original changed value rather than dirty, so the state check at the
    // top runs again on the next call.
    val scope = groupComposer.l()
    scope?.a { nextComposer: androidx.compose.d.n, force: Int ->
        restartFilterPreferenceRulesEditor(state, changed, nextComposer, force)
    }
}
