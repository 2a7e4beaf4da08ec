/*
 * Exercises SyncCache against a database from DriverFactory for one test account, with a fresh
 * cache per test that is closed after it. The tests cover: metadata round trips by sid and by
 * unique name; walking a cached page of items up to its bounds; keeping only newer events for
 * items and documents; deleted items that keep their row; and cleanup of one collection type
 * together with its items. Every cache call is a suspend call, so each test body runs in
 * runBlocking.
 */
package com.twilio.sync.cache

import com.twilio.sync.cache.persistent.DriverFactory
import com.twilio.sync.sqldelight.cache.persistent.DocumentCacheMetadata
import com.twilio.sync.utils.CollectionItemData
import com.twilio.sync.utils.CollectionItemId
import com.twilio.sync.utils.CollectionItemId.Index
import com.twilio.sync.utils.CollectionItemId.Key
import com.twilio.sync.utils.CollectionMetadata
import com.twilio.sync.utils.CollectionType
import com.twilio.util.AccountDescriptor
import com.twilio.util.ApplicationContextHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncCacheTest {
    private lateinit var cache: SyncCache

    /**
     * Fixed instants, so that values read back can be compared exactly with what was written.
     */
    private val t1 = Instant.fromEpochMilliseconds(1_000)
    private val t2 = Instant.fromEpochMilliseconds(2_000)

    @Before
    fun setUp() {
        ApplicationContextHolder.setApplicationContext(RuntimeEnvironment.getApplication())
        cache = SyncCache(DriverFactory().createDriver(AccountDescriptor("AC1", "IS1", "alice"), true))
    }

    @After
    fun tearDown() = cache.close()

    private fun data(value: Int) = buildJsonObject { put("value", JsonPrimitive(value)) }

    /**
     * The revision is "r" followed by the event id, dateExpires is null, and the bound and deleted
     * flags keep their false defaults.
     */
    private fun item(sid: String, id: CollectionItemId, eventId: Long = 1, value: Int = 0) =
        CollectionItemData(sid, id, t1, t2, null, "r$eventId", eventId, data(value))

    /**
     * Every field is set, including isEmpty false and both bounds, so a round trip covers each
     * stored column.
     */
    private fun metadata(type: CollectionType, sid: String, name: String?, begin: CollectionItemId?, end: CollectionItemId?) =
        CollectionMetadata(type, sid, name, t1, t2, Instant.fromEpochMilliseconds(3_000), "rev", 7, false, begin, end)

    @Test
    fun collectionMetadataRoundTrips() = runBlocking {
        val list = metadata(CollectionType.List, "ES1", "list", Index(3), Index(9))
        val map = metadata(CollectionType.Map, "MP1", "map", Key("a"), Key("z"))
        cache.putCollectionMetadata(list)
        cache.putCollectionMetadata(map)

        // The first value of each query flow equals what was put, both by sid and by unique name,
        // and for each collection type.
        assertEquals(list, cache.getCollectionMetadataBySid(CollectionType.List, "ES1").first())
        assertEquals(list, cache.getCollectionMetadataByUniqueName(CollectionType.List, "list").first())
        assertEquals(map, cache.getCollectionMetadataBySid(CollectionType.Map, "MP1").first())
        assertEquals(map, cache.getCollectionMetadataByUniqueName(CollectionType.Map, "map").first())
    }

    @Test
    fun pageIsReadNextAndPrevUpToItsBounds() = runBlocking {
        // The metadata starts with unknown begin and end, before the page a, b, c is stored.
        cache.putCollectionMetadata(metadata(CollectionType.Map, "MP1", null, null, null))
        val page = listOf("a", "b", "c").map { item("MP1", Key(it)) }
        cache.put(CollectionType.Map, "MP1", page, Key("a"), null, false, false)

        // Steps from a null id, one item at a time, until a call returns null. The final null is
        // kept in the list, so a complete forward walk ends in null.
        suspend fun walk(next: Boolean): List<Any?> {
            val ids = mutableListOf<Any?>()
            var id: CollectionItemId? = null
            do {
                id = (if (next) cache.getNextCollectionItemData(CollectionType.Map, "MP1", id)
                    else cache.getPrevCollectionItemData(CollectionType.Map, "MP1", id))?.itemId
                ids += id?.id
            } while (id != null)
            return ids
        }
        // The collection's first key is known; "c" is right bound: what follows it is unknown.
        assertEquals(listOf("a", "b", "c", null), walk(next = true))
        // The last key is unknown: a backward walk starts from a given key and stops at the left bound.
        assertNull(cache.getPrevCollectionItemData(CollectionType.Map, "MP1", null))
        // Backward steps from c and from b return b and a.
        assertEquals(listOf("b", "a"), listOf("c", "b").map {
            cache.getPrevCollectionItemData(CollectionType.Map, "MP1", Key(it))?.itemId?.id
        })
        // "a" is left bound, so nothing is returned before it.
        assertNull(cache.getPrevCollectionItemData(CollectionType.Map, "MP1", Key("a")))
        // A key the cache doesn't hold tells nothing of the items next to it.
        assertNull(cache.getNextCollectionItemData(CollectionType.Map, "MP1", Key("0")))
        // "bb" would sort between b and c, but it is not cached, so no neighbour is returned for
        // it.
        assertNull(cache.getPrevCollectionItemData(CollectionType.Map, "MP1", Key("bb")))
    }

    @Test
    fun itemKeepsNewerEvent() = runBlocking {
        // The first put, at event 5, adds the item. A put with the older event 4 is ignored. Event
        // 6 then updates the item.
        assertTrue(cache.put(item("ES1", Index(0), eventId = 5, value = 5), false) is CacheResult.Added)
        assertTrue(cache.put(item("ES1", Index(0), eventId = 4, value = 4), false) is CacheResult.NotModified)
        val updated = cache.put(item("ES1", Index(0), eventId = 6, value = 6), false) as CacheResult.Updated
        // previousData holds value 5, the data that was replaced, and not the ignored 4.
        assertEquals(data(5), updated.previousData.data)
        assertEquals(data(6), cache.getCollectionItemData("ES1", Index(0))?.data)
    }

    @Test
    fun documentPatchAppliesOnlyWhenNewer() = runBlocking {
        cache.putDocumentMetadata(DocumentCacheMetadata("ET1", "doc", t1, t1, null, "1", 5, data(1)))
        fun patch(eventId: Long, value: Int) = DocumentCacheMetadataPatch("ET1", "$eventId", eventId, t2, null, data(value))

        // A patch with event id 5, equal to the stored one, returns documentData of value 1 (the
        // stored value), not the patch's 2.
        assertEquals(data(1), cache.updateDocumentMetadata(patch(5, 2))?.documentData)
        cache.updateDocumentMetadata(patch(6, 3))
        val stored = cache.getDocumentMetadataByUniqueName("doc").first()!!
        // The newer event 6 replaces the event id, the data and dateUpdated together.
        assertEquals(listOf<Any?>(6L, data(3), t2), listOf(stored.lastEventId, stored.documentData, stored.dateUpdated))
        // A patch for a sid that has no stored document returns null.
        assertNull(cache.updateDocumentMetadata(patch(7, 4).copy(sid = "ET2")))
    }

    @Test
    fun deletedItemStaysAsRemoved() = runBlocking {
        cache.putCollectionMetadata(metadata(CollectionType.List, "ES1", null, Index(0), Index(0)))
        // The list metadata marks index 0 as both its first and its last item before the item is
        // deleted.
        cache.put(item("ES1", Index(0), value = 1), true)

        // Deleting at event 8 keeps the row, flagged as deleted and still holding its old data,
        // and moves its event id to 8.
        val removed = cache.deleteCollectionItem("ES1", Index(0), t2, 8, true)
        assertTrue(removed is CacheResult.Removed)
        val row = cache.getCollectionItemData("ES1", Index(0))!!
        assertEquals(listOf<Any?>(true, data(1), 8L), listOf(row.isDeleted, row.data, row.lastEventId))
        val list = cache.getCollectionMetadataBySid(CollectionType.List, "ES1").first()!!
        // The list's lastEventId also becomes 8, and its begin and end ids are cleared to unknown.
        assertEquals(listOf<Any?>(8L, null, null), listOf(list.lastEventId, list.beginId, list.endId))

        // Deleting an index that has no row returns NotModified.
        assertTrue(cache.deleteCollectionItem("ES1", Index(1), t2, 9, true) is CacheResult.NotModified)
    }

    @Test
    fun cleanupRemovesCollectionsWithTheirItems() = runBlocking {
        cache.putCollectionMetadata(metadata(CollectionType.List, "ES1", null, null, null))
        cache.put(item("ES1", Index(0)), false)
        cache.putCollectionMetadata(metadata(CollectionType.Map, "MP1", null, null, null))

        // Returns true when list collections were removed. Their items are removed with them, a
        // second call finds nothing and returns false, and the map metadata is left in place.
        assertTrue(cache.cleanupCollectionsTable(CollectionType.List))
        assertNull(cache.getCollectionMetadataBySid(CollectionType.List, "ES1").first())
        assertNull(cache.getCollectionItemData("ES1", Index(0)))
        assertFalse(cache.cleanupCollectionsTable(CollectionType.List))
        assertTrue(cache.getCollectionMetadataBySid(CollectionType.Map, "MP1").first() != null)
    }
}
