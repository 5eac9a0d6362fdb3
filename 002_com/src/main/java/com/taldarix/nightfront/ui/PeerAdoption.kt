package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.treestore.TreeStore
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.StoreKey
import com.taldarix.nightfront.store.StorePeer
import com.taldarix.nightfront.store.StoreSchema
import java.io.File
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Lists peer computers' records found in the shared stores and in the tree
 * store, and adopts them into this computer's copy.
 */
object PeerAdoption {

    /**
     * One adoptable peer. Shared-store records group by ([folder], [slug]);
     * the tree store gives one record, so [peers] is then a single
     * ("tree", record) pair.
     */
    data class Peer(
        val folder: String,
        val slug: String,
        val name: String,
        /** The display line: the name followed by its status. */
        val line: String,
        val peers: List<Pair<String, StorePeer>>,
    ) {
        /** True when no record of this peer reports a problem. */
        val isClear: Boolean get() = peers.all { (_, peer) -> peer.problem == null }
    }

    /** Confirmation prompt for adopting [peer]. */
    fun adoptPrompt(peer: Peer): String = "Adopt ${peer.name}?"

    /** Lines of the shared-store notices for [key]; empty when [key] is null. */
    fun collectNames(key: StoreKey?): List<String> = if (key == null) {
        emptyList()
    } else {
        SharedStores.noticesFor(key.path, key.names).map {
            it.line
        }
    }

    /**
     * Every peer held in the shared stores of [file], grouped by folder and
     * slug and sorted by name. A store that cannot be opened or listed
     * contributes nothing.
     */
    fun loadPeers(file: File?, id: ZoneId = ZoneId.systemDefault()): List<Peer> {
        if (file == null) return emptyList()
        val gathered = mutableListOf<Pair<String, StorePeer>>()
        for (s in StoreSchema.kindNames) {
            val open = SharedStores.open(file.toPath(), s) ?: continue
            val peers = try {
                open.listSummaries()
            } catch (e: Throwable) {
                // A store whose listing throws adds no peers, but the other stores are still read.
                emptyList()
            }
            peers.forEach {
                gathered.add(s to it)
            }
        }
        // Records with the same folder and slug merge into one Peer across stores. A peer held in
        // two stores yields one Peer whose peers list has two (store, record) pairs.
        return gathered.groupBy { (_, peer) ->
            peer.folder to peer.slug
        }.map { (key, peers) ->
            // The first stored name that differs from the slug wins; the slug
            // is the fallback.
            val name = peers.map { it.second.name }.firstOrNull { n ->
                n != key.second
            } ?: key.second
            Peer(key.first, key.second, name, statusLine(name, peers.map { it.second }, id),
                peers)
        }.sortedWith(PeerNameComparator())
    }

    /**
     * "<name> — last shared <timestamp>" with the newest shared time. Any
     * unreadable record makes the line say it cannot be adopted; a busy record
     * asks to try again; with no shared time the line is just the name.
     */
    fun statusLine(
        name: String,
        peers: List<StorePeer>,
        id: ZoneId,
    ): String = when {
        // The order matters. Any problem other than "busy" outranks busy, so the busy line shows
        // only when every reported problem is "busy".
        peers.any { it.problem != null && it.problem != "busy" } ->
            "$name \u2014 its copy could not be read, so it cannot be adopted"
        peers.any { it.problem == "busy" } ->
            "$name \u2014 its copy is busy; try again in a moment"
        else -> peers.mapNotNull {
            // Records with no shared time are skipped. If none has one, the line is just the name.
            it.lastPublished
        }.maxOrNull()?.let {
            "$name \u2014 last shared ${timestampFormat.format(it.atZone(id))}"
        } ?: name
    }

    /** Adopts every record of [peer] from the shared stores and returns the result message. */
    fun checkPeerFiles(file: File, peer: Peer): String {
        val problems = mutableListOf<String>()
        for ((name, target) in peer.peers) {
            val open = SharedStores.open(file.toPath(), name)
            // A store that cannot be opened counts as a problem. A null from adopt counts as
            // success.
            val problem = if (open == null) "the shared data could not be opened."
            else open.adopt(target)
            problem?.let {
                problems.add(it)
            }
        }
        return adoptionResult(peer, problems)
    }

    /**
     * Only the first problem is reported. A peer with no records has no problems and so reads as
     * adopted.
     */
    private fun adoptionResult(peer: Peer, problems: List<String>): String =
        if (problems.isEmpty()) "Adopted ${peer.name}: its rows are in this computer's " +
            "copy, and its file is deleted."
        else "${peer.name} was not adopted: ${problems.first()}"

    /** Every peer record held by the tree store at [path], sorted by name. */
    fun loadTreePeers(path: Path, id: ZoneId = ZoneId.systemDefault()): List<Peer> =
        TreeStore.listRecords(path).map {
            Peer(it.folder, it.slug, it.name, statusLine(it.name, listOf(it), id),
                listOf("tree" to it))
        }.sortedWith(PeerNameComparatorCopy())

    /** Adopts every record of [peer] from the tree store and returns the result message. */
    fun checkTreeFiles(path: Path, peer: Peer): String {
        val problems = mutableListOf<String>()
        for ((_, target) in peer.peers) {
            // A non-null description counts as a problem, and a null means the record adopted.
            TreeStore.describeRecord(path, target)?.let {
                problems.add(it)
            }
        }
        return adoptionResult(peer, problems)
    }

    /**
     * The pattern is applied after statusLine converts the instant to the given zone.
     */
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
}
