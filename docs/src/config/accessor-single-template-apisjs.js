@title@: the @tag@ element @typeDisplay@, found by its @attributes@
NOCOMMENTfunction @name@($identifier, $relation) {}
