/*
 * Parses project JSON into Metadata, Record, Project and UpdateProject, checking which fields are
 * required and which fall back. A missing or mistyped required field makes fromJson return null.
 * Optional lists drop non-text items or become empty, and a bad location becomes an unavailable
 * one at 0, 0. A nested object that fails to parse leaves its field null while the outer object
 * still parses.
 */
package com.raltato

import com.raltato.models.Metadata
import com.raltato.models.Project
import com.raltato.models.ProjectLocation
import com.raltato.models.Record
import com.raltato.models.UpdateProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parsing of the project models that Flutter sends, with their optional lists and fallbacks. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Tags mix text, a number and null so the filtering of non-text items can be seen.
     */
    private val record = """{"title": "t", "path": "r", "tags": ["a", 1, null, "b"]}"""
    private fun project(record: String = this.record) = """{"record": $record, "name": "n", "path": "/p",
        "availableOnDevice": true, "availableOnDrive": false, "syncInProgress": false, "metadata": ${metadataJson("p")}}"""

    @Test
    fun metadataReadsItsFieldsAndOptionalLists() {
        // The id is turned into a bare number here, and it still reads back as the text "42".
        val metadata = Metadata.fromJson(metadataJson("42", photos = listOf("a.png")).replace("\"42\"", "42"))!!
        assertEquals("42", metadata.id)
        assertEquals(listOf("a.png"), metadata.photos)
        assertEquals(emptyList<String>(), metadata.tags)
        assertEquals(ProjectLocation(true, 1.5, 2.5), metadata.projectLocation)
        // A photos value that is not a list becomes empty, and the number in tags is dropped.
        val malformed = Metadata.fromJson(metadataJson("1").replace("\"photos\": []", "\"photos\": 5, \"tags\": [\"x\", 2]"))!!
        assertEquals(emptyList<String>(), malformed.photos)
        assertEquals(listOf("x"), malformed.tags)
    }

    @Test
    fun metadataIsNullWithoutARequiredFieldAndLocationFallsBack() {
        assertNull(Metadata.fromJson(metadataJson("1").replace("\"isOnDrive\": false,", "")))
        // A wrongly typed required field counts as missing.
        assertNull(Metadata.fromJson(metadataJson("1").replace("\"isOnDrive\": false", "\"isOnDrive\": \"maybe\"")))
        assertNull(Metadata.fromJson("[]"))
        // Without latitude and longitude the whole location falls back, even though available is
        // true.
        assertEquals(ProjectLocation(false, 0.0, 0.0), ProjectLocation.fromJson("""{"available": true}"""))
        // The regex replaces the whole location object with a string.
        val noLocation = metadataJson("1").replace(Regex("\"projectLocation\": \\{[^}]*\\}"), "\"projectLocation\": \"none\"")
        assertEquals(ProjectLocation(false, 0.0, 0.0), Metadata.fromJson(noLocation)!!.projectLocation)
    }

    @Test
    fun recordKeepsOnlyTextTagsAndNeedsTitleAndPath() {
        assertEquals(Record("t", "r", listOf("a", "b")), Record.fromJson(record))
        assertEquals(emptyList<String>(), Record.fromJson("""{"title": "t", "path": "r", "tags": "x"}""")!!.tags)
        assertNull(Record.fromJson("""{"title": "t"}"""))
    }

    @Test
    fun projectKeepsABadRecordAsNullButNeedsItsKeys() {
        val parsed = Project.fromJson(project())!!
        assertEquals(Record("t", "r", listOf("a", "b")), parsed.record)
        assertEquals("p", parsed.metadata!!.id)
        assertEquals(emptyList<String>(), parsed.tags)
        // A record without its path leaves record null, but the project still parses.
        assertNull(Project.fromJson(project("""{"title": "only"}"""))!!.record)
        assertNull(Project.fromJson(project().replace("\"syncInProgress\": false,", "")))
    }

    @Test
    fun updateProjectKeepsAnUnparsableProjectAsNullButNeedsBothKeys() {
        val update = UpdateProject.fromJson("""{"project": ${project()}, "metadata": ${metadataJson("p")}}""")!!
        assertEquals("/p", update.project!!.path)
        assertEquals("p", update.metadata!!.id)
        // An empty project object gives a null project, while a missing metadata key fails the
        // whole update.
        assertNull(UpdateProject.fromJson("""{"project": {}, "metadata": ${metadataJson("p")}}""")!!.project)
        assertNull(UpdateProject.fromJson("""{"project": ${project()}}"""))
    }
}
