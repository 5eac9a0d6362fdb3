/*
 * Builds a fixed set of UI lambdas for a remote peer picker. Each one is a field created once by
 * passing a numeric key, false and a private render method to androidx.compose.d.d.g.a, then cast
 * to a function type ending in (androidx.compose.d.n, Int). Every render method has the same
 * shape: it tests its changed argument, draws its content on the true branch and calls
 * composer.n() otherwise. Most of that content is a fixed string handed to aK.a. The larger pieces
 * nest through the fields: peerPickerScaffold runs a method that passes peerPickerFrame on, and
 * that method in turn passes peerPickerBody on. The body reads RemotePeerStore to list peers with
 * a remove button each, and RemotePeerStore is the only outside state these methods read or
 * change.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.d.bO
import androidx.compose.d.d_2
import androidx.compose.d.q
import androidx.compose.e.e_2
import androidx.compose.material3.aK
import com.taldarix.nightfront.mosaic.RemotePeer
import com.taldarix.nightfront.mosaic.RemotePeerStore

/**
 * Composable lambda singletons used by the remote peer picker.
 */
internal object PeerPickerSingletons {
    /**
     * The key 1926547141 given here reappears as the first argument of q.a inside
     * renderLocalPeerLabel. Every field below pairs its key with its own method's q.a call in the
     * same way. Fields of this three-argument type take an androidx.compose.b.f.`as` value first.
     */
    @Suppress("RedundantModalityModifier")
    public final val localPeerLabel:
        (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(1926547141, false, this::renderLocalPeerLabel)
            as (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Runs renderManagePeers, which draws one fixed header string and reads no store state.
     */
    @Suppress("RedundantModalityModifier")
    public final val managePeersHeader:
        (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(1079665504, false, this::renderManagePeers)
            as (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Private, and read only inside renderPeerPickerBody, where it is the content argument of each
     * peer row's button.
     */
    @Suppress("RedundantModalityModifier")
    private final val removePeerButton:
        (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(-235593425, false, this::renderRemoveButton)
            as (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Private, and read only by renderPeerPickerFrame. Its two-argument type has no leading scope
     * value, so its method tests changed against the mask 3 instead of 0x11.
     */
    @Suppress("RedundantModalityModifier")
    private final val peerPickerBody: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(87841788, false, this::renderPeerPickerBody)
            as (androidx.compose.d.n, Int) -> Unit

    /**
     * Private, and read only by renderPeerPickerScaffold. A method body reads another field only
     * when it runs, not during object setup, so the order of these declarations does not affect
     * those references.
     */
    @Suppress("RedundantModalityModifier")
    private final val peerPickerFrame: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(-896449823, false, this::renderPeerPickerFrame)
            as (androidx.compose.d.n, Int) -> Unit

    /**
     * The public entry into the nested chain of scaffold, frame and body. Its first parameter has
     * the type androidx.compose.e.A.k.
     */
    @Suppress("RedundantModalityModifier")
    public final val peerPickerScaffold:
        (androidx.compose.e.A.k, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(923026741, false, this::renderPeerPickerScaffold)
            as (androidx.compose.e.A.k, androidx.compose.d.n, Int) -> Unit

    /**
     * This field and the next three each draw one fixed label: Name, Address, Port and Token. None
     * of the four is referenced elsewhere in this object.
     */
    @Suppress("RedundantModalityModifier")
    public final val nameLabel: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(945103204, false, this::renderNameLabel)
            as (androidx.compose.d.n, Int) -> Unit

    @Suppress("RedundantModalityModifier")
    public final val addressLabel: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(1011152397, false, this::renderAddressLabel)
            as (androidx.compose.d.n, Int) -> Unit

    @Suppress("RedundantModalityModifier")
    public final val portLabel: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(996902252, false, this::renderPortLabel)
            as (androidx.compose.d.n, Int) -> Unit

    @Suppress("RedundantModalityModifier")
    public final val tokenLabel: (androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(982652107, false, this::renderTokenLabel)
            as (androidx.compose.d.n, Int) -> Unit

    /**
     * Three-argument field whose method draws the fixed text Save peer. Nothing else in this
     * object refers to it.
     */
    @Suppress("RedundantModalityModifier")
    public final val savePeerButton:
        (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit =
        androidx.compose.d.d.g.a(-1434560301, false, this::renderSavePeerButton)
            as (androidx.compose.b.f.`as`, androidx.compose.d.n, Int) -> Unit

    /**
     * Reads the active peer each time the true branch runs, so the label shows whatever
     * RemotePeerStore.activePeer() returns at that moment.
     */
    private fun renderLocalPeerLabel(
        scrollScope: androidx.compose.b.f.`as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C63@3004L62:RemotePeerPicker.kt#c5n3vx")
        // Worked values: changed = 16 gives 16 and 0x11 = 16, so the first argument is false.
        // changed = 17 gives 17 and is true, and changed = 0 gives 0 and is also true. changed and
        // 1 is passed as the second argument.
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1926547141, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$1926547141.<anonymous> (RemotePeerPicker.kt:63)")
            }
            val activePeer: RemotePeer? = RemotePeerStore.activePeer()
            // Falls back to the fixed local label when activePeer() returns null or its name()
            // does. Unlike the fixed-string methods below, this call passes 0 rather than 6 before
            // the trailing arguments.
            val label: String = activePeer?.name() ?: "Local (this machine)"
            aK.a(label, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Draws only the fixed text Manage peers… and reads no store state. It uses the same 0x11 test
     * on changed as renderLocalPeerLabel.
     */
    private fun renderManagePeers(
        scrollScope: androidx.compose.b.f.`as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C74@3539L21:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(1079665504, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$1079665504.<anonymous> (RemotePeerPicker.kt:74)")
            }
            aK.a("Manage peers…", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Every peer row uses this same Remove text. Which peer a click removes is decided by that
     * row's click lambda, not by this method.
     */
    private fun renderRemoveButton(
        scrollScope: androidx.compose.b.f.`as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C119@6441L14:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-235593425, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$-235593425.<anonymous> (RemotePeerPicker.kt:119)")
            }
            aK.a("Remove", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Passes only file.id() to RemotePeerStore.remove. It is called only from the per-row click
     * lambda built in renderPeerPickerBody.
     */
    private fun removePeer(file: RemotePeer) {
        RemotePeerStore.remove(file.id())
    }

    /**
     * Nests four kinds of layout node: an outer box, a scrolling column inside it, and for each
     * peer a row holding an inner column. The test here uses mask 3: changed = 2 gives 2 and
     * therefore false, while changed = 3 or 0 gives true.
     */
    private fun renderPeerPickerBody(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C97@4769L21,98@4807L2045:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(87841788, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$87841788.<anonymous> (RemotePeerPicker.kt:97)")
            }
            // This one scrollState feeds both the column modifier and the call that follows the
            // column inside the box. Giving either of them a separate state would separate the
            // two.
            val scrollState = androidx.compose.b.al.a(0, composer, 0, 1)
            val boxModifier = androidx.compose.b.f.av.c(androidx.compose.e.r.b as androidx.compose.e.r, 0.0f, 1, null)

            // Outer box holding the scrolling column and its scrollbar
            q.a(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            // Each layout node in this method repeats the same sequence. First come a policy
            // value, the hash of androidx.compose.d.i.c(composer, 0), composer.t(), the
            // materialized modifier and a factory. Then come the d_2 check, composer.o(), a branch
            // on composer.b() between composer.a(factory) and composer.p(), and finally five bO
            // calls on the updater.
            val boxPolicy = androidx.compose.b.f.g.a(e_2.a.a(), false)
            q.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val boxKeyHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val boxLocals = composer.t()
            val boxMaterialized = androidx.compose.e.m.a(composer, boxModifier)
            val boxFactory = androidx.compose.e.o.h.a.a()
            q.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            // The d_2 type check on composer.a() always comes before composer.o(). When
            // composer.a() is of another type, androidx.compose.d.i.a() is called first.
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(boxFactory)
            } else {
                composer.p()
            }
            val boxUpdater = bO.c(composer)
            bO.a(boxUpdater, boxPolicy, androidx.compose.e.o.h.a.e())
            bO.a(boxUpdater, boxLocals, androidx.compose.e.o.h.a.d())
            bO.b(boxUpdater, boxKeyHash, androidx.compose.e.o.h.a.f())
            bO.a(boxUpdater, androidx.compose.e.o.h.a.g())
            bO.a(boxUpdater, boxMaterialized, androidx.compose.e.o.h.a.c())
            q.a(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            // boxScope is read only once more, to build the modifier for the call after the
            // column, via boxScope.a with e_2.a.f().
            val boxScope = androidx.compose.b.f.j.a as androidx.compose.b.f.i
            // The five keyed q.a calls from the Box string down to this line pair with the closing
            // run after the last call in the box. That run is five argument-less q.a(composer)
            // calls and one composer.q(), so the two sides have to be edited together.
            q.a(composer, -1192574156, "C99@4857L1760,126@6691L32,125@6638L196:RemotePeerPicker.kt#c5n3vx")

            // Scrolling column with the hint text and the list of known peers
            val fillWidth = androidx.compose.b.f.av.c(androidx.compose.e.r.b as androidx.compose.e.r, 0.0f, 1, null)
            // Applies 16 all round, then adds a further 12 through the third of four value slots
            // before attaching scrollState.
            val padded = androidx.compose.b.f.ag.a(fillWidth, androidx.compose.e.x.h.d(16))
            val columnModifier = androidx.compose.b.al.a(
                androidx.compose.b.f.ag.a(padded, 0.0f, 0.0f, androidx.compose.e.x.h.d(12), 0.0f, 11, null),
                scrollState, false, null, false, 14, null
            )
            val columnArrangement = androidx.compose.b.f.a.a.a(androidx.compose.e.x.h.d(12)) as androidx.compose.b.f.a.l
            // Worked value: 48 shr 3 = 6, 0xe and 6 = 6, and 0x70 and 6 = 0, so 6 is passed to
            // androidx.compose.b.f.n.a.
            val columnFlags = 48
            q.a(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            val columnPolicy = androidx.compose.b.f.n.a(columnArrangement, e_2.a.m(), composer, (0xe and (columnFlags shr 3)) or (0x70 and (columnFlags shr 3)))
            q.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val columnKeyHash = androidx.compose.d.i.c(composer, 0).hashCode()
            val columnLocals = composer.t()
            val columnMaterialized = androidx.compose.e.m.a(composer, columnModifier)
            val columnFactory = androidx.compose.e.o.h.a.a()
            q.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.a() !is d_2) {
                androidx.compose.d.i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(columnFactory)
            } else {
                composer.p()
            }
            val columnUpdater = bO.c(composer)
            bO.a(columnUpdater, columnPolicy, androidx.compose.e.o.h.a.e())
            bO.a(columnUpdater, columnLocals, androidx.compose.e.o.h.a.d())
            bO.b(columnUpdater, columnKeyHash, androidx.compose.e.o.h.a.f())
            bO.a(columnUpdater, androidx.compose.e.o.h.a.g())
            bO.a(columnUpdater, columnMaterialized, androidx.compose.e.o.h.a.c())
            q.a(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            // The column's five keyed q.a calls up to this line pair with the closing run that
            // follows SelectionChoice.addPeerForm.
            q.a(composer, 130845415, "C107@5442L10,107@5486L11,103@5095L439,109@5601L10,109@5559L64,122@6538L19,123@6582L13:RemotePeerPicker.kt#c5n3vx")
            val hintStyle = androidx.compose.material3.G.a.b(composer, 6).l()
            // The hint names the three values to copy from the other machine (address, port and
            // token), which the form at the end of this column collects. Its color comes from
            // G.a.a(composer, 6).f(), the same source the endpoint line uses further down.
            aK.a("Add another NightFront on this LAN that has been set up as a processing server (its own App settings › Server — Serve turned on, with an address, port and token). Copy those three here.", null, androidx.compose.material3.G.a.a(composer, 6).f(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, hintStyle, composer, 0, 0, 131066)
            aK.a("Known peers", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, androidx.compose.material3.G.a.b(composer, 6).i(), composer, 6, 0, 131070)
            // With an empty list this branch draws None yet., and the loop below then runs zero
            // times. With a non-empty list the other branch opens with a different number and
            // closes at once, drawing nothing. Both branches end with composer.h().
            if (RemotePeerStore.peers().isEmpty()) {
                composer.b(131383853)
                q.a(composer, "111@5751L10,111@5711L61")
                aK.a("None yet.", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, androidx.compose.material3.G.a.b(composer, 6).l(), composer, 6, 0, 131070)
                composer.h()
            } else {
                composer.b(131496290)
                composer.h()
            }
            // This opening number pairs with the composer.h() that follows the loop.
            composer.b(281338528)
            q.a(composer, "*114@5887L600")
            // Calls RemotePeerStore.peers() a second time, and the rows follow the iteration order
            // of what it returns.
            for (peer in RemotePeerStore.peers()) {
                // One row per peer: name and endpoint on the left, remove button on the right
                val rowAlignment = e_2.a.k()
                // Uses the same spacing factory as the column, but with 8 instead of 12, and casts
                // the result to androidx.compose.b.f.a.d rather than .l.
                val rowArrangement = androidx.compose.b.f.a.a.a(androidx.compose.e.x.h.d(8)) as androidx.compose.b.f.a.d
                // Worked value: 432 shr 3 = 54, 0xe and 54 = 6, and 0x70 and 54 = 48, so 6 or 48
                // gives 54.
                val rowFlags = 432
                q.a(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
                val rowModifier = androidx.compose.e.r.b as androidx.compose.e.r
                val rowPolicy = androidx.compose.b.f.aq.a(rowArrangement, rowAlignment, composer, (0xe and (rowFlags shr 3)) or (0x70 and (rowFlags shr 3)))
                q.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
                val rowKeyHash = androidx.compose.d.i.c(composer, 0).hashCode()
                val rowLocals = composer.t()
                val rowMaterialized = androidx.compose.e.m.a(composer, rowModifier)
                val rowFactory = androidx.compose.e.o.h.a.a()
                q.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
                if (composer.a() !is d_2) {
                    androidx.compose.d.i.a()
                }
                composer.o()
                if (composer.b()) {
                    composer.a(rowFactory)
                } else {
                    composer.p()
                }
                val rowUpdater = bO.c(composer)
                bO.a(rowUpdater, rowPolicy, androidx.compose.e.o.h.a.e())
                bO.a(rowUpdater, rowLocals, androidx.compose.e.o.h.a.d())
                bO.b(rowUpdater, rowKeyHash, androidx.compose.e.o.h.a.f())
                bO.a(rowUpdater, androidx.compose.e.o.h.a.g())
                bO.a(rowUpdater, rowMaterialized, androidx.compose.e.o.h.a.c())
                q.a(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
                val rowScope = androidx.compose.b.f.at.a as androidx.compose.b.f.`as`
                q.a(composer, 1456530998, "C115@6025L319,119@6402L35,119@6377L80:RemotePeerPicker.kt#c5n3vx")
                // Built from rowScope with 1.0f and then materialized as the inner column's
                // modifier, not the row's. The button that follows gets no such value.
                val weightedModifier = androidx.compose.b.f.`as`.a(rowScope, androidx.compose.e.r.b as androidx.compose.e.r, 1.0f, false, 2, null)

                // With flags 0, both masks give 0. This inner column uses
                // androidx.compose.b.f.a.a.c() where the outer column used the 12-unit spacing.
                val innerColumnFlags = 0
                q.a(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
                val innerPolicy = androidx.compose.b.f.n.a(androidx.compose.b.f.a.a.c(), e_2.a.m(), composer, (0xe and (innerColumnFlags shr 3)) or (0x70 and (innerColumnFlags shr 3)))
                q.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L416:Layout.kt#80mrfh")
                val innerKeyHash = androidx.compose.d.i.c(composer, 0).hashCode()
                val innerLocals = composer.t()
                val innerMaterialized = androidx.compose.e.m.a(composer, weightedModifier)
                val innerFactory = androidx.compose.e.o.h.a.a()
                q.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
                if (composer.a() !is d_2) {
                    androidx.compose.d.i.a()
                }
                composer.o()
                if (composer.b()) {
                    composer.a(innerFactory)
                } else {
                    composer.p()
                }
                val innerUpdater = bO.c(composer)
                bO.a(innerUpdater, innerPolicy, androidx.compose.e.o.h.a.e())
                bO.a(innerUpdater, innerLocals, androidx.compose.e.o.h.a.d())
                bO.b(innerUpdater, innerKeyHash, androidx.compose.e.o.h.a.f())
                bO.a(innerUpdater, androidx.compose.e.o.h.a.g())
                bO.a(innerUpdater, innerMaterialized, androidx.compose.e.o.h.a.c())
                q.a(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                q.a(composer, -382058571, "C116@6129L10,116@6091L60,117@6244L10,117@6288L11,117@6188L122:RemotePeerPicker.kt#c5n3vx")
                aK.a(peer.name(), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, androidx.compose.material3.G.a.b(composer, 6).k(), composer, 0, 0, 131070)
                // Joins host and port with a colon; for example, host box and port 9000 give
                // box:9000.
                val endpoint = peer.host() + ":" + peer.port()
                val endpointStyle = androidx.compose.material3.G.a.b(composer, 6).l()
                aK.a(endpoint, null, androidx.compose.material3.G.a.a(composer, 6).f(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, endpointStyle, composer, 0, 0, 131066)
                // Closes the inner column's five keyed q.a calls with the same pattern used
                // elsewhere: two q.a(composer) calls, composer.q(), then three more.
                q.a(composer)
                q.a(composer)
                composer.q()
                q.a(composer)
                q.a(composer)
                q.a(composer)

                // Remembered click handler, recreated when the peer changes
                q.a(composer, -1892666112, "CC(remember):RemotePeerPicker.kt#9igjgp")
                // Reuses the value from composer.s() only when composer.c(peer) returns false and
                // that value differs from androidx.compose.d.n.a.a(). Otherwise a new lambda is
                // built, passed to composer.a and used. The keyed q.a call just above is closed by
                // the single q.a(composer) after this block.
                val peerChanged = composer.c(peer)
                val remembered = composer.s()
                val onRemove: Any?
                if (!peerChanged && remembered != androidx.compose.d.n.a.a()) {
                    onRemove = remembered
                } else {
                    // Captures the loop's current peer, so each row's button removes the peer
                    // shown in that row.
                    val newOnRemove: () -> Unit = { removePeer(peer) }
                    composer.a(newOnRemove as Any)
                    onRemove = newOnRemove
                }
                val onRemoveClick = onRemove as () -> Unit
                q.a(composer)
                // onRemoveClick goes first and removePeerButton supplies the content. Every row
                // therefore shows the same Remove text but carries its own handler.
                androidx.compose.material3.j.b(onRemoveClick, null, false, null, null, null, null, null, null, removePeerButton, composer, 805306368, 510)
                // Closes the row's five keyed q.a calls and its composer.o().
                q.a(composer)
                q.a(composer)
                composer.q()
                q.a(composer)
                q.a(composer)
                q.a(composer)
            }
            // Ends the group opened with 281338528 before the loop, so it runs once whether the
            // loop made zero rows or many.
            composer.h()
            androidx.compose.material3.C.a(null, 0.0f, 0L, composer, 0, 7)
            // Placed inside the scrolling column after the peer rows, so the form scrolls together
            // with the list.
            SelectionChoice.addPeerForm(composer, 0)
            // Closes the scrolling column. The next call then runs in the box, alongside the
            // column rather than inside it.
            q.a(composer)
            q.a(composer)
            composer.q()
            q.a(composer)
            q.a(composer)
            q.a(composer)

            // Scrollbar aligned to the end of the box
            androidx.compose.b.`as`.a(
                androidx.compose.b.`as`.a(scrollState, composer, 0),
                androidx.compose.b.f.av.b(boxScope.a(androidx.compose.e.r.b as androidx.compose.e.r, e_2.a.f()), 0.0f, 1, null),
                false, null, null, composer, 0, 28
            )
            // Closes the outer box, matching the five keyed calls made at its start.
            q.a(composer)
            q.a(composer)
            composer.q()
            q.a(composer)
            q.a(composer)
            q.a(composer)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Reads surfaceColor from G.a.a(composer, 6).n() and passes peerPickerBody into aA.a with it.
     * The body is never called directly here.
     */
    private fun renderPeerPickerFrame(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C96@4714L11,96@4684L2182:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(-896449823, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$-896449823.<anonymous> (RemotePeerPicker.kt:96)")
            }
            val surfaceColor = androidx.compose.material3.G.a.a(composer, 6).n()
            androidx.compose.material3.aA.a(null, null, surfaceColor, 0L, 0.0f, 0.0f, null, peerPickerBody, composer, 12582912, 123)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Reads colorScheme from G.a.a(composer, 6) and passes it to H.a together with
     * peerPickerFrame. Because this field takes a leading parameter, the test uses mask 0x11.
     */
    private fun renderPeerPickerScaffold(
        innerPadding: androidx.compose.e.A.k,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C95@4657L11,95@4615L2261:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(923026741, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$923026741.<anonymous> (RemotePeerPicker.kt:95)")
            }
            val colorScheme = androidx.compose.material3.G.a.a(composer, 6)
            androidx.compose.material3.H.a(colorScheme, null, null, peerPickerFrame, composer, 3072, 6)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * This method and the next three differ only in their text, their key and their source string.
     * Each is a two-argument lambda tested with mask 3.
     */
    private fun renderNameLabel(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C148@7516L12:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(945103204, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$945103204.<anonymous> (RemotePeerPicker.kt:148)")
            }
            aK.a("Name", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Draws the fixed text Address. Its key 1011152397 matches the one given to the addressLabel
     * field.
     */
    private fun renderAddressLabel(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C149@7678L15:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(1011152397, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$1011152397.<anonymous> (RemotePeerPicker.kt:149)")
            }
            aK.a("Address", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Draws the fixed text Port. Its key 996902252 matches the one given to the portLabel field.
     */
    private fun renderPortLabel(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C150@7851L12:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(996902252, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$996902252.<anonymous> (RemotePeerPicker.kt:150)")
            }
            aK.a("Port", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Draws the fixed text Token. Its key 982652107 matches the one given to the tokenLabel field.
     */
    private fun renderTokenLabel(composer: androidx.compose.d.n, changed: Int) {
        q.a(composer, "C151@8015L13:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (q.b()) {
                q.a(982652107, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$982652107.<anonymous> (RemotePeerPicker.kt:151)")
            }
            aK.a("Token", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }

    /**
     * Three-argument like renderRemoveButton, so changed = 16 skips drawing and calls
     * composer.n(), while changed = 17 draws Save peer.
     */
    private fun renderSavePeerButton(
        scrollScope: androidx.compose.b.f.`as`,
        composer: androidx.compose.d.n,
        changed: Int,
    ) {
        q.a(composer, "C178@9349L17:RemotePeerPicker.kt#c5n3vx")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (q.b()) {
                q.a(-1434560301, changed, -1, "com.taldarix.nightfront.ui.components.ComposableSingletons\$RemotePeerPickerKt.lambda\$-1434560301.<anonymous> (RemotePeerPicker.kt:178)")
            }
            aK.a("Save peer", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)
            if (q.b()) {
                q.c()
            }
        } else {
            composer.n()
        }
    }
}
