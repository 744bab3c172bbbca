<?xml version="1.0" encoding="UTF-8"?>
<!-- The reports' first page (DBReports_execute): the latest suites, each linked to its report. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/suiteSummaries">
		<html><head><title>Suites</title></head><body>
			<h2>Suites (<xsl:value-of select="totalSuite"/>)</h2>
			<xsl:if test="error"><p class="error"><xsl:value-of select="error"/></p></xsl:if>
			<table border="1">
				<tr><th>Suite</th><th>Browser</th><th>Status</th><th>Scripts</th><th>Passed</th><th>Failed</th><th>Errors</th><th>Started</th><th>Time (ms)</th></tr>
				<xsl:for-each select="suiteSummary">
					<tr>
						<td><a href="/_s_/dyn/pro/DBReports_suiteReport?id={SUITEREPORTID}"><xsl:value-of select="SUITENAME"/></a></td>
						<td><xsl:value-of select="BROWSERTYPE"/></td>
						<td class="{ROWSTATUS}"><xsl:value-of select="ROWSTATUS"/></td>
						<td><xsl:value-of select="TOTALCOUNT"/></td>
						<td><xsl:value-of select="PASSEDCOUNT"/></td>
						<td><xsl:value-of select="FAILEDCOUNT"/></td>
						<td><xsl:value-of select="ERRORCOUNT"/></td>
						<td><xsl:value-of select="STARTTIME"/></td>
						<td><xsl:value-of select="TIMETAKEN"/></td>
					</tr>
				</xsl:for-each>
			</table>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
