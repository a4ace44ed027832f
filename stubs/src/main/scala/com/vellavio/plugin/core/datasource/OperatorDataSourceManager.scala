// Stand-in for the platform SDK's data source manager: the host runs one data source, so it holds nothing.
package com.vellavio.plugin.core.datasource

class OperatorDataSourceManager
