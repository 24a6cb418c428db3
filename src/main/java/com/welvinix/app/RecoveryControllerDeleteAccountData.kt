/*
 * Clears all tables of the controller's database, then deletes the private-imports and
 * full-account trees under the files directory, removing each directory's files before the
 * directory itself. A tree that does not exist is skipped, and any deletion or traversal error is
 * thrown, which stops the remaining work.
 */
package com.welvinix.app

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal suspend fun RecoveryController.deleteAccountData() {
    database.clearAllTables()
    listOf("private-imports", "full-account").forEach { relative ->
        val path = appContext.filesDir.toPath().resolve(relative).normalize()
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                    Files.delete(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, error: IOException?): FileVisitResult {
                    // An error while listing this directory is rethrown, so the directory is not
                    // deleted.
                    if (error != null) throw error
                    Files.delete(dir)
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }
}
