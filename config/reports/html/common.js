// Script shared by the report pages of a type that does not inline its script (js.include_inline=false);
// the plain reports need none.
