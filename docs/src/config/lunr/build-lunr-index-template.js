// Run by SahiDocumentor (in Rhino, from the install folder) with the documents of the pages in
// place of @inputs@: writes them as the index that search.html reads.
var documents = @inputs@;
var out = new java.io.FileWriter("htdocs/docs/search_index.js");
out.write("var searchDocuments = " + JSON.stringify(documents) + ";\n");
out.close();
