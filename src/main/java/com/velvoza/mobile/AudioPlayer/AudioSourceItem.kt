/*
 * Wraps an ItemNode that describes a microphone or speaker, taking its type, id and name and
 * turning its capability properties into true/false flags. Any other node type makes the
 * constructor throw a RuntimeException, while a null node leaves every field at its empty or false
 * default.
 */
package com.velvoza.mobile.AudioPlayer

import com.velvoza.mipsdkmobile.communication.ItemNode

class AudioSourceItem(communicationItem: ItemNode?) {
    private var type: String = ""
    var id: String = ""
        private set
    private var name: String = ""
    private var microphone: Boolean = false
    var playback: Boolean = false
        private set
    private var exportDatabase: Boolean = false
    private var sequences: Boolean = false
    private var speak: Boolean = false

    init {
        if (communicationItem != null) {
            // The type check is an exact, case-sensitive match, so a type such as "microphone"
            // counts as any other type and throws.
            if (communicationItem.type == "Microphone" || communicationItem.type == "Speaker") {
                this.type = communicationItem.type
                this.id = communicationItem.id.toString()
                this.name = communicationItem.name
                this.microphone = hasCapability("Live", communicationItem)
                this.playback = hasCapability("Playback", communicationItem)
                this.exportDatabase = hasCapability("ExportDatabase", communicationItem)
                this.sequences = hasCapability("Sequences", communicationItem)
                this.speak = hasCapability("Speak", communicationItem)
            } else {
                throw RuntimeException("AudioSourceItem must be either Microphone or Speaker current used is : " + communicationItem.type)
            }
        }
    }

    /**
     * A capability counts only when its property is exactly "Yes"; a missing property or any other
     * value, such as "yes" or "No", gives false.
     */
    private fun hasCapability(capabilityName: String, communicationItem: ItemNode): Boolean {
        val property = communicationItem.getProperty(capabilityName)
        return property != null && property == "Yes"
    }

}
