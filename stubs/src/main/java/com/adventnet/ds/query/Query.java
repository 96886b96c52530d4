// Replacement for the persistence framework's Query: what RelationalAPI runs.
package com.adventnet.ds.query;

public interface Query {
}
