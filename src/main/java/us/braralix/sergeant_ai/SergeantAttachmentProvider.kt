/*
 * Subclasses the AndroidX FileProvider unchanged to share app files through content URIs.
 */
package us.braralix.sergeant_ai

import androidx.core.content.FileProvider

class SergeantAttachmentProvider : FileProvider()
