/*
 * Saves, loads and deletes medleys as pretty-printed JSON, one file per medley named after its id,
 * so saving the same id again overwrites that file.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Stores each medley as one JSON file, `<id>.medley`, in a medleys folder.
 */
class MedleyIO {
    /**
     * Unknown keys are ignored, so a file with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** Writes [sequence] to [file], creating its folder. */
    fun export(sequence: MedleySequence, file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText(json.encodeToString(MedleySequence.serializer(), sequence), Charsets.UTF_8)
    }

    fun saveSequence(sequence: MedleySequence, dir: File) {
        // The id goes into the file name as it stands.
        export(sequence, File(dir, "${sequence.id}.medley"))
    }

    /** Every `*.medley` in [dir] in file name order; none when [dir] is missing, and a file that does not parse is skipped. */
    fun loadAllSequences(dir: File): List<MedleySequence> =
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".medley") } ?: emptyArray())
            .sortedBy { it.name }
            .mapNotNull { f ->
                runCatching { json.decodeFromString(MedleySequence.serializer(), f.readText(Charsets.UTF_8)) }.getOrNull()
            }

    fun deleteSequence(id: String, dir: File) {
        // A missing file is left as is, with no error.
        File(dir, "$id.medley").delete()
    }
}
