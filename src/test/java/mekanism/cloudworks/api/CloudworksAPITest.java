package mekanism.cloudworks.api;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class CloudworksAPITest {

    @Test
    void runTimeCallsFailWithoutAServer() {
        UUID owner = UUID.randomUUID();
        ExecutionException failure = assertThrows(ExecutionException.class,
              () -> CloudworksAPI.query(owner, owner, new CloudworksQuery(CloudworksQuery.Scope.LINES, null, null, 0, 1)).toCompletableFuture().get());
        assertTrue(failure.getCause() instanceof IllegalStateException);
        assertThrows(IllegalStateException.class, CloudworksAPI::machineInfos);
    }
}
