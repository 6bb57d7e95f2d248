/*
 * Submits an AiWorkUnit for a source id and a target worker id, and returns a future.
 */
package com.eldato.sis.api.experimental.ai;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PulseAiOffloadApi { CompletableFuture<Void> submit(UUID sourceId, UUID targetWorkerPlayerId, AiWorkUnit workUnit); }
