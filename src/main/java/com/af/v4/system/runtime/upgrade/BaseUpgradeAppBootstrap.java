/*
 * Supplies the upgrade executors to register; the base method returns a new, empty list.
 */
package com.af.v4.system.runtime.upgrade;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public abstract class BaseUpgradeAppBootstrap {

    public List<UpgradePathExecutor> getAllExecutor() {
        return new ArrayList<>();
    }

}
