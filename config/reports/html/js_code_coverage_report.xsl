<?xml version="1.0" encoding="UTF-8"?>
<!-- The code coverage of a suite (JSCodeCoverage_execute, and a run's report folder): a row per script file, linked to the file with each block's visits. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="useDBURL"/>
	<xsl:param name="dir" select="'codecoverage'"/>
	<xsl:template match="/result">
		<html><head><title>Code coverage</title></head><body>
			<h2>Code coverage: <xsl:value-of select="suiteSummary/SUITENAME"/></h2>
			<table border="1">
				<tr><th>File</th><th>Functions</th><th>Functions covered</th><th>Decision points</th><th>Decision points covered</th></tr>
				<xsl:for-each select="codeCoverageSummaries/codeCoverage">
					<tr>
						<td><xsl:choose>
							<xsl:when test="$useDBURL = 'true'"><a href="/_s_/dyn/pro/JSCodeCoverage_jsreport?suiteReportId={SUITEREPORTID}&amp;id={FILEHASH}"><xsl:value-of select="JSURL"/></a></xsl:when>
							<xsl:otherwise><a href="{$dir}/{FILEHASH}.html"><xsl:value-of select="JSURL"/></a></xsl:otherwise>
						</xsl:choose></td>
						<td><xsl:value-of select="FUNCTIONS"/></td>
						<td><xsl:value-of select="FUNCTIONSCOVERED"/></td>
						<td><xsl:value-of select="DECISIONPOINTS"/></td>
						<td><xsl:value-of select="DECISIONPOINTSCOVERED"/></td>
					</tr>
				</xsl:for-each>
			</table>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
