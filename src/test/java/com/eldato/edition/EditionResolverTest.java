package com.eldato.edition;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import static com.eldato.edition.SyncPolicy.AGGRESSIVE;
import static com.eldato.edition.SyncPolicy.EXTREME;
import static com.eldato.edition.SyncPolicy.NORMAL;
import static com.eldato.edition.SyncPolicy.SAFE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class EditionResolverTest {

    @Test
    void resolveSyncPolicyOnlyDowngradesToWhatTheEditionAllows() {
        // Expected result for SAFE, NORMAL, AGGRESSIVE, EXTREME in that order.
        Map<Edition, List<SyncPolicy>> expected = Map.of(
                Edition.COMMUNITY, List.of(SAFE, NORMAL, NORMAL, NORMAL),
                Edition.PRO, List.of(SAFE, NORMAL, AGGRESSIVE, AGGRESSIVE),
                Edition.ENTERPRISE, List.of(SAFE, NORMAL, AGGRESSIVE, EXTREME));

        List<Executable> checks = new ArrayList<>();
        for (Edition edition : Edition.values()) {
            for (SyncPolicy configured : SyncPolicy.values()) {
                SyncPolicy want = expected.get(edition).get(configured.ordinal());
                checks.add(() -> assertEquals(want, EditionResolver.resolveSyncPolicy(configured, edition),
                        configured + " on " + edition));
            }
        }
        assertAll(checks);
    }

    @Test
    void currentEditionAllowsExactlyThePoliciesResolveKeeps() {
        // Without initialize the edition is COMMUNITY; the rule must hold for whichever is set.
        Edition edition = EditionResolver.getEdition();
        for (SyncPolicy policy : SyncPolicy.values()) {
            boolean keptByResolve = EditionResolver.resolveSyncPolicy(policy, edition) == policy;
            assertEquals(keptByResolve, EditionResolver.isSyncPolicyAllowed(policy), policy + " on " + edition);
        }
    }
}
