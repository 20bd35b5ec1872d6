/*
 * Turns an ACP agent's session response into the modes, models and effort levels the user can
 * choose, and merges newer reports over older ones. fromConfigOptions reads the config options
 * first and falls back to the older modes and models fields for what they leave out. with() then
 * lays a later AcpOptions over a stored one, field by field, keeping old values wherever the new
 * one has null or an empty list. AcpCatalog pairs the result with the agent's slash commands.
 */
package com.altatix.agent.runtime.acp

import app.agent.mapElements
import com.altatix.client.response.AgentChoice
import com.altatix.client.response.AgentCommand
import tools.jackson.databind.JsonNode

/**
 * The modes, models and efforts an ACP agent offers for a session, and the current ones.
 * [modeOption], [modelOption] and [effortOption] are the config option ids to set them with;
 * [modelIds] are the models of the older `models` field, set with `session/set_model`.
 */
data class AcpOptions(
    val currentMode: String? = null,
    val currentModel: String? = null,
    val currentEffort: String? = null,
    val modes: List<AgentChoice> = emptyList(),
    val models: List<AgentChoice> = emptyList(),
    val efforts: List<String> = emptyList(),
    val modelIds: List<String> = emptyList(),
    val modeOption: String? = null,
    val modelOption: String? = null,
    val effortOption: String? = null,
) {
    /** These options, with whatever [other] knows taking the place of what it replaces. */
    fun with(other: AcpOptions): AcpOptions = AcpOptions(
        currentMode = other.currentMode ?: currentMode,
        currentModel = other.currentModel ?: currentModel,
        currentEffort = other.currentEffort ?: currentEffort,
        modes = other.modes.ifEmpty { modes },
        models = other.models.ifEmpty { models },
        efforts = other.efforts.ifEmpty { efforts },
        modelIds = other.modelIds.ifEmpty { modelIds },
        modeOption = other.modeOption ?: modeOption,
        modelOption = other.modelOption ?: modelOption,
        effortOption = other.effortOption ?: effortOption,
    )

    companion object {
        /**
         * Reads a response's `configOptions` (categories mode, model and thought_level), then the
         * older `modes` and `models` fields for what the config options left out.
         */
        fun fromConfigOptions(node: JsonNode): AcpOptions {
            var options = AcpOptions()
            // A missing configOptions yields no elements, so the loop does nothing.
            for (option in node.path("configOptions")) {
                // Options without an id are skipped.
                val id = option.path("id").asString("").ifBlank { null } ?: continue
                // A blank current value becomes null, so with() keeps the older one.
                val current = option.path("currentValue").asString("").ifBlank { null }
                // Grouped choices are flattened into one list.
                val choices = option.path("options").flatMap { entry ->
                    if (entry.has("options")) entry.path("options").toList() else listOf(entry)
                }.map { AgentChoice(it.path("value").asString(""), it.path("name").asString("")) }
                    .filter { it.id.isNotBlank() }
                // Unknown categories are ignored; a second option of the same category replaces
                // the first.
                options = when (option.path("category").asString("")) {
                    "mode" -> options.copy(modeOption = id, currentMode = current, modes = choices)
                    "model" -> options.copy(modelOption = id, currentModel = current, models = choices)
                    "thought_level" -> options.copy(effortOption = id, currentEffort = current, efforts = choices.map { it.id })
                    else -> options
                }
            }
            val modes = node.path("modes")
            // The modes field is read only when no mode config option was found.
            if (options.modeOption == null && modes.isObject) {
                options = options.copy(
                    currentMode = modes.path("currentModeId").asString("").ifBlank { null },
                    modes = mapElements(modes.path("availableModes")) {
                        AgentChoice(it.path("id").asString(""), it.path("name").asString(""))
                    },
                )
            }
            val models = node.path("models")
            // modelIds is filled from the models field even when a model config option exists,
            // since session/set_model takes these ids.
            if (models.isObject) {
                val offered = mapElements(models.path("availableModels")) {
                    AgentChoice(it.path("modelId").asString(""), it.path("name").asString(""))
                }
                options = options.copy(modelIds = offered.map { it.id })
                // The model list and current model come from here only when there is no model
                // config option.
                if (options.modelOption == null) {
                    options = options.copy(
                        currentModel = models.path("currentModelId").asString("").ifBlank { null },
                        models = offered,
                    )
                }
            }
            return options
        }
    }
}

/** What an agent last reported: its options and its slash commands. */
data class AcpCatalog(
    val options: AcpOptions = AcpOptions(),
    val commands: List<AgentCommand> = emptyList(),
)
