package com.quanoren.aw.appserver.shared.resource;

import java.util.ArrayList;

/**
 * The links of a resource, written in JSON as a list of {"rel": ..., "uri": ...} objects.
 */
public class Links extends ArrayList<Link.LinkV100> {
}
