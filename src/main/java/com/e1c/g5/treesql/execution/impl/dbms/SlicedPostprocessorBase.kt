package com.e1c.g5.treesql.execution.impl.dbms
