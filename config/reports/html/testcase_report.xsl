<?xml version="1.0" encoding="UTF-8"?>
<!-- The test cases of a suite (DBReports_testCaseReport, and a run's report folder): a row per test case. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/suites">
		<html><head><title>Test cases</title></head><body>
			<xsl:for-each select="suite">
				<xsl:variable name="s" select="suiteSummary"/>
				<h2>Test cases of <xsl:value-of select="$s/SUITENAME"/>: <xsl:value-of select="$s/TCCOUNT"/>, passed <xsl:value-of select="$s/TCPASSED"/>, failed <xsl:value-of select="$s/TCFAILED"/></h2>
				<table border="1">
					<tr><th>Test case</th><th>Script</th><th>Status</th><th>Time (ms)</th><th>Failure</th></tr>
					<xsl:for-each select=".//testCaseSummary">
						<tr>
							<td><xsl:value-of select="TESTCASEREPORTID"/></td>
							<td><xsl:value-of select="SCRIPTNAME"/></td>
							<td><xsl:value-of select="TCSTATUS"/></td>
							<td><xsl:value-of select="TIMETAKEN"/></td>
							<td><xsl:value-of select="FAILUREMESSAGE"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:for-each>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
