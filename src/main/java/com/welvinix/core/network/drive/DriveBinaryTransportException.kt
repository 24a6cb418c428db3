/*
 * An IOException whose message is "drive/" followed by the given reason.
 */
package com.welvinix.core.network.drive

import java.io.IOException

class DriveBinaryTransportException(val reason: String) :
    IOException("drive/$reason")
