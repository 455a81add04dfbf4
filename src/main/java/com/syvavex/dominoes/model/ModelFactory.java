/*
 * Supplies the base model layer with dominoes tables: every createTable call returns a new Table
 * built from the given id and options.
 */
package com.syvavex.dominoes.model;

import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;

public class ModelFactory extends AbstractModelFactory {
    @Override
    public BaseTable createTable(int tid, TableOptions opt) {
        return new Table(tid, opt);
    }
}
