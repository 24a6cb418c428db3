/*
 * Models one resumable upload of an encrypted file and guards its lifecycle. advance moves the
 * state through a fixed transition table, never lets the confirmed offset shrink and counts failed
 * attempts. It returns a copy that must pass validate, so an illegal step or an inconsistent set
 * of fields throws IllegalArgumentException instead of yielding a record.
 */
package com.welvinix.core.data.sync

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class PrivateFileTransferEntry(
    val transferID: String,
    val fileID: String,
    val reservedObjectID: String,
    val ciphertextObjectName: String,
    val ciphertextSHA256: String,
    val ciphertextByteCount: Long,
    val confirmedOffset: Long = 0,
    val state: PrivateFileTransferState = PrivateFileTransferState.RESERVED,
    val sessionURL: String? = null,
    val attemptCount: Int = 0
) {
    internal fun validate() {
        // The byte count must be at least 57 and below 1,073,758,265, the offset cannot pass the
        // byte count, and attempts stop at 10,000.
        require(ID.matches(transferID)&&ID.matches(fileID)&&OBJECT_ID.matches(reservedObjectID)&&OBJECT_NAME.matches(ciphertextObjectName)&&HASH.matches(ciphertextSHA256)&&ciphertextByteCount in 57L..<1_073_758_265L&&confirmedOffset in 0..ciphertextByteCount&&attemptCount in 0..10_000)
        // A VERIFIED entry needs its full length confirmed and no session, while an UPLOADING one
        // must hold a session.
        require(!(state==PrivateFileTransferState.VERIFIED&&confirmedOffset!=ciphertextByteCount||state==PrivateFileTransferState.UPLOADING&&sessionURL==null||state==PrivateFileTransferState.VERIFIED&&sessionURL!=null)); require(validSession(sessionURL))
    }
    internal fun advance(next:PrivateFileTransferState,offset:Long,session:String?): PrivateFileTransferEntry {
        val allowed=when(state){
            PrivateFileTransferState.RESERVED,PrivateFileTransferState.UPLOADING -> setOf(PrivateFileTransferState.UPLOADING,PrivateFileTransferState.VERIFYING,PrivateFileTransferState.RETRY,PrivateFileTransferState.AUTHORIZATION_REQUIRED)
            PrivateFileTransferState.VERIFYING -> setOf(PrivateFileTransferState.VERIFIED,PrivateFileTransferState.RETRY,PrivateFileTransferState.AUTHORIZATION_REQUIRED)
            PrivateFileTransferState.RETRY,PrivateFileTransferState.AUTHORIZATION_REQUIRED -> setOf(PrivateFileTransferState.UPLOADING,PrivateFileTransferState.VERIFYING,PrivateFileTransferState.RETRY,PrivateFileTransferState.AUTHORIZATION_REQUIRED)
            // VERIFIED is terminal, so any advance from it throws.
            PrivateFileTransferState.VERIFIED -> emptySet()
        }
        // An equal offset passes: from 100, offset 100 is accepted and 99 throws.
        require(next in allowed && offset >= confirmedOffset)
        // Only RETRY and AUTHORIZATION_REQUIRED add an attempt, and the session argument replaces
        // the stored one, so passing null drops it.
        return copy(confirmedOffset=offset,state=next,sessionURL=session,attemptCount=if(next==PrivateFileTransferState.RETRY||next==PrivateFileTransferState.AUTHORIZATION_REQUIRED)attemptCount+1 else attemptCount).also { it.validate() }
    }
    // A session must be a Drive resumable upload URL carrying an upload_id and no credentials in its query.
    private fun validSession(value:String?):Boolean{if(value==null)return true;if(value.length<1||value.length>8_192)return false;val uri=runCatching{URI(value)}.getOrNull()?:return false;val query=(uri.rawQuery ?: "").split('&');return uri.scheme=="https"&&uri.host=="www.googleapis.com"&&uri.port==-1&&uri.rawUserInfo==null&&uri.rawFragment==null&&uri.rawPath=="/upload/drive/v3/files"&&query.any{it.startsWith("upload_id=")&&it.length>10}&&query.all{it.substringBefore('=').lowercase() !in setOf("access_token","token","authorization")}}
    /**
     * IDs are 8 to 220 characters and start with a letter or digit.
     */
    private companion object{val ID=Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,219}$");val OBJECT_ID=Regex("^[A-Za-z0-9_-]{8,220}$");val OBJECT_NAME=Regex("^[A-Za-z0-9_-]{8,220}\\.mpg$");val HASH=Regex("^[a-f0-9]{64}$")}
}
