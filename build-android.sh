#!/usr/bin/env bash
# Called by the Maven build (generate-resources): puts the AARs' classes on the class paths, packages
# the Android resources with aapt, makes the R classes that the AndroidX libraries read at run time
# and tells Robolectric where the resource apk is.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/ids/values $t/gen
unpack() {
	for a in $t/aar/$1/*.aar; do
		unzip -p "$a" classes.jar > $t/classes.jar
		unzip -qo $t/classes.jar -d $t/$2
	done
	rm -f $t/classes.jar
}
unpack main classes
unpack test test-classes
# aapt v1 cannot read the AARs' res/values, so their ids come from R.txt.
{
	echo '<resources>'
	for a in $t/aar/main/*.aar; do unzip -p "$a" R.txt 2>/dev/null || true; done |
		awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
	echo '</resources>'
} > $t/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/ids \
	-I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
	--extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
rm $t/gen/de/ixlavel/printsrv/R.java # the committed R.java is the app's own
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
