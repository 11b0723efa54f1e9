/*
 * Loads the model catalog into the chat state, then keeps the current model if it is still listed,
 * or else falls back to the preferred one.
 */
package com.solmedex.app

internal class ChatStateBootstrap(
    private val owner: Api,
    private val state: ChatState,
) {
    suspend fun run() {
        val catalog = owner.get("/v1/models")
        // Drop the result if the API was replaced while the request ran.
        if (owner != state.api) return
        state.models = items(catalog, "models")
        // An empty efforts list leaves legacyEfforts unchanged.
        strings(catalog.optJSONArray("efforts")).takeIf { it.isNotEmpty() }?.let {
            state.legacyEfforts = it
        }

        val requestedModel = state.model.takeIf { current ->
            state.models.any { model -> model.string("id") == current }
        }
        val selectedModel = requestedModel ?: state.preferredModel()
        // With no model available, the selection is cleared to an empty id.
        if (selectedModel == null) {
            state.model = ""
        } else {
            state.selectModel(selectedModel)
        }
    }
}
