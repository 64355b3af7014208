#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes on the main and test class paths, and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
for scope in main test; do
    classes=$([ $scope = main ] && echo classes || echo test-classes)
    mkdir -p $classes
    for aar in $(find aar/$scope -name '*.aar' 2>/dev/null); do
        dir=${aar%.aar}
        mkdir -p $dir && (cd $dir && jar xf ../$(basename $aar))
        [ -f $dir/classes.jar ] && (cd $classes && jar xf ../$dir/classes.jar)
        if [ $scope = main ]; then
            [ -d $dir/res ] && res+=(-S $dir/res)
            packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
