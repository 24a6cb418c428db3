// Stand-in for ML Kit's Text result (com.google.mlkit:text-recognition is not on the classpath):
// the recognized text, lines separated by '\n'.
package com.google.mlkit.vision.text

class Text(val text: String)
